package SolleNix.Custom;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A <code>javax.swing.text.JTextComponent</code> AutoCompleter. The
 * implementation of that class must provide a means to return a set of words
 * which match the word where the <code>JTextComponent</code> caret is currently
 * placed.
 * <p>
 * The way to use this class is straight forward. Simply extend and override the
 * <code>getWordMatches(String, int)</code> method which returns the matches to
 * the current word. Then create an instance of your subclass and it will
 * operate automatically according to the <code>JTextComponent</code> that it is
 * attached to.
 * <p>
 * If you want the list displayed when there are no match suggestions, be
 * sure to invoke <code>setShowWhenEmpty(boolean)</code> with <code>true</code>,
 * otherwise the list will be hidden. If you wish to preselect a match, you
 * should override the <code>getWordSelection(String[], String, int)</code>
 * method to return the index of the desired match.
 * <p>
 * If you are implementing a feature using this class in which the match
 * suggestions have a low chance of being changed while the auto-completer is
 * being used, you should invoke <code>setImmutable(true)</code> before using
 * this class, then the matches retrieved by the first call to
 * <code>getWordMatches(String, int)</code> are reused and the method is not
 * called again.
 *
 */
public abstract class AutoCompleter {

	private JWindow popup;
	private volatile boolean edited, dismissed, immutable, showwhenempty;
	private int wordstart, wordend;

	/**
	 * Creates an auto-completer for use in a JTextComponent. Simply use the
	 * default constructor with a JTextComponent and a parent Window,
	 * everything will be self-contained.
	 * <p>
	 * To have the popup appear for empty suggestions, invoke
	 * <code>setShowWhenEmpty(boolean)</code> with a <code>true</code> argument.
	 *
	 * @param t the <code>javax.swing.text.JTextComponent</code> to place the
	 * auto-completer on.
	 * @param parent the <code>java.awt.Window</code> which contains the
	 * JTextComponent.
	 */
	public AutoCompleter(final JTextComponent t, final Window parent) {
		final WordListModel wlm = new WordListModel();
		final JList wordlist = new JList(wlm);
		wordlist.setVisibleRowCount(5);
		wordlist.setFocusable(false);
		wordlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		t.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {
				setEdited();
			}

			public void removeUpdate(DocumentEvent event) {
				setEdited();
			}

			public void changedUpdate(DocumentEvent event) {
				setEdited();
			}

			private void setEdited() {
				AutoCompleter.this.edited = true;
			}
		});
		t.addCaretListener(new CaretListener() {
			int lookups;
			Runnable dismiss = new Runnable() {
				public void run() {
					AutoCompleter.this.popup.setVisible(false);
					// Clearing dismissed here re-enables suggestions for the next word after an
					// Escape.
					AutoCompleter.this.dismissed = false;
					wordlist.clearSelection();
				}
			};

			public void caretUpdate(CaretEvent event) {
				if (!t.isFocusOwner()) return;
				final int cp = t.getCaretPosition(), lookup = ++lookups;
				final boolean edit = edited;
				edited = false;
				final String ts = t.getText();
				// matches are looked up off the event thread, the popup is updated on it
				Thread worker = new Thread(new Runnable() {
					public void run() {
						// A caret move with no document edit since the last check (arrow keys,
						// mouse clicks) only hides the popup. The flag is read and cleared on the
						// event thread before the lookup starts, so each edit triggers at most one
						// lookup.
						if (!edit) {
							SwingUtilities.invokeLater(dismiss);
							return;
						}
						// The character just left of the caret decides everything: at offset 0 or
						// right after a boundary there is no word to complete, so the popup is
						// hidden.
						if (cp == 0 || isWordBoundary(ts.charAt(cp - 1))) {
							SwingUtilities.invokeLater(dismiss);
							return;
						}
						// After Escape, suggestions stay suppressed until the caret lands on a
						// boundary or nothing was edited; both paths run dismiss, which resets
						// this flag.
						if (dismissed) return;
						int wordstart = cp, caret = 0;
						// Walks left from the caret to the word start; caret counts those steps, so
						// it is the caret offset inside the word. For "foo ba|r" the start is 4 and
						// caret is 2.
						while (wordstart > 0 && !isWordBoundary(ts.charAt(wordstart - 1))) {
							wordstart--;
							caret++;
						}
						int wordend = cp;
						// Extends the word right of the caret as well, so a completion replaces
						// the whole word, not just the part before the caret.
						while (wordend < ts.length() && !isWordBoundary(ts.charAt(wordend)))
							wordend++;
						String word = ts.substring(wordstart, wordend);
						String[] matches;
						// In immutable mode the first match set is kept in the model and handed
						// back without calling getWordMatches again.
						if (isImmutable() && wlm.words != null) matches = wlm.words;
						else matches = getWordMatches(word, caret);
						if (!showwhenempty && matches.length == 0) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// As in Pop, an overtaken lookup leaves the current popup alone.
									if (lookup == lookups) dismiss.run();
								}
							});
							return;
						}
						// The index returned must be -1 or a valid index into matches, since Pop
						// passes it straight to setSelectedIndex.
						final int wordselect = getWordSelection(matches, word, caret);
						SwingUtilities.invokeLater(new Pop(wordselect, matches, wordstart, wordend, lookup));
					}
				});
				// Daemon lookups never keep the JVM alive after the UI closes.
				worker.setDaemon(true);
				worker.start();
			}

			class Pop implements Runnable {
				int selind, wordstart, wordend, lookup;
				String[] wordmatches;

				Pop(int selind, String[] wordmatches, int wordstart, int wordend, int lookup) {
					this.selind = selind;
					this.wordmatches = wordmatches;
					this.wordstart = wordstart;
					this.wordend = wordend;
					this.lookup = lookup;
				}

				public void run() {
					// A lookup overtaken by a newer caret update is dropped, so its matches and
					// word range never replace the current ones.
					if (lookup != lookups) return;
					try {
						// Pop runs on the event thread, so the list model is only changed there
						// even though matches are computed on a worker thread.
						if (!isImmutable() || wlm.words == null) wlm.setWords(wordmatches);
						if (selind != -1) {
							wordlist.setSelectedIndex(selind);
							wordlist.ensureIndexIsVisible(selind);
						} else wordlist.clearSelection();
						// The word range is copied into the outer fields only when shown, so
						// Enter, a click and ancestorMoved all replace or position against the
						// word that is currently listed.
						AutoCompleter.this.wordstart = wordstart;
						AutoCompleter.this.wordend = wordend;
						Point p = t.modelToView(wordstart).getLocation();
						SwingUtilities.convertPointToScreen(p, t);
						// Drops the popup one font line below the word start so it sits under the
						// text, not over it.
						p.translate(0, t.getFontMetrics(t.getFont()).getHeight());
						if (!popup.isVisible()) {
							final Window window;
							// If the text component now lives in a different window than the one
							// owning the popup, the old popup is disposed and a new one is owned by
							// that window. The new popup is only built while the old one is hidden.
							if ((window = SwingUtilities.getWindowAncestor(t)) != popup.getOwner()) {
								popup.dispose();
								popup = new JWindow(window);
								popup.add(new JScrollPane(wordlist));
							}
							popup.setVisible(true);
						}
						// Pack happens on every update, so the popup resizes for the new match
						// list.
						popup.pack();
						popup.setLocation(p);
					} catch (BadLocationException ble) {
					}
				}
			}
		});
		t.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				// Focus moving into the popup itself must not close it, otherwise clicking a
				// suggestion would hide the list before the click lands.
				if (event.getOppositeComponent() != popup) {
					popup.setVisible(false);
					dismissed = false;
					wordlist.clearSelection();
				}
			}
		});
		t.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
			}

			public void ancestorRemoved(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
				// Moves the popup along with the text component when the window is moved or
				// scrolled, using the last shown word start.
				if (popup.isVisible()) try {
					Point p = t.modelToView(wordstart).getLocation();
					SwingUtilities.convertPointToScreen(p, t);
					p.translate(0, t.getFontMetrics(t.getFont()).getHeight());
					popup.setLocation(p);
				} catch (BadLocationException ble) {
				}
			}
		});
		t.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (!popup.isVisible()) return;
				switch (event.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						// Enter only completes when an entry is selected. Otherwise the key is not
						// consumed and reaches the text component as usual.
						if (wordlist.getSelectedIndex() != -1) try {
							((AbstractDocument) t.getDocument()).replace(wordstart, wordend -
									wordstart, (String) wordlist.getSelectedValue(), null);
							wordlist.clearSelection();
							event.consume();
							popup.setVisible(false);
						} catch (BadLocationException ble) {
						}
						break;
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP:
						int prev = wordlist.getSelectedIndex() - 1;
						// Up stops at the first entry. With no selection, prev is -2, so nothing
						// is selected.
						if (prev > -1) {
							wordlist.setSelectedIndex(prev);
							wordlist.ensureIndexIsVisible(prev);
						}
						// Arrow keys are consumed while the popup is open, so the caret does not
						// move in the text.
						event.consume();
						break;
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN:
						// With no selection, Down selects index 0.
						int next = wordlist.getSelectedIndex() + 1;
						if (next < wlm.getSize()) {
							wordlist.setSelectedIndex(next);
							wordlist.ensureIndexIsVisible(next);
						}
						event.consume();
						break;
					case KeyEvent.VK_ESCAPE:
						popup.setVisible(false);
						dismissed = true;
						wordlist.clearSelection();
						event.consume();
						break;
				}
			}
		});
		wordlist.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// A single click both selects and completes, because the list is not focusable and
				// the text keeps focus.
				if (event.getClickCount() == 1 && wordlist.getSelectedIndex() != -1) try {
					((AbstractDocument) t.getDocument()).replace(wordstart, wordend - wordstart, (String)
							wordlist.getSelectedValue(), null);
					wordlist.clearSelection();
					popup.setVisible(false);
				} catch (BadLocationException ble) {
				}
			}
		});
		// The popup is created last. Listeners read the field only when events fire, which happens
		// after construction.
		popup = new JWindow(parent);
		popup.add(new JScrollPane(wordlist));
	}

	/**
	 * Designates whether the set of available matches will remain constant
	 * between calls to <code>getWordMatches(String, int)</code> during runtime when
	 * this auto-completer is used.
	 *
	 * @param immutable <code>true</code> if the set of matches will remain
	 * constant, <code>false</code> otherwise.
	 */
	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
	}

	/**
	 * Returns whether the set of available matches will remain constant between
	 * calls to <code>getWordMatches(String, int)</code> during runtime when this
	 * auto-completer is used. If not, then it will be invoked each time a
	 * word change is detected.
	 *
	 * @return <code>true</code> if the set of matches will remain constant,
	 * <code>false</code>
	 * otherwise.
	 */
	public boolean isImmutable() {
		return immutable;
	}

	/**
	 * Designate whether the list of results returned from
	 * <code>getWordMatches(String, int)</code> should be displayed even if it is empty.
	 *
	 * @param showwhenempty <code>true</code> to display the list when it is
	 * empty, <code>false</code> otherwise.
	 */
	public void setShowWhenEmpty(boolean showwhenempty) {
		this.showwhenempty = showwhenempty;
	}

	/**
	 * Returns whether this auto-completer displays when a list of results
	 * returned from <code>getWordMatches(String, int)</code> is empty. This will be
	 * <code>false</code> by default.
	 *
	 * @return <code>true</code> if this auto-completer displays the list when
	 * it is empty, <code>false</code> otherwise.
	 */
	public boolean isShownWhenEmpty() {
		return showwhenempty;
	}

	/**
	 * A word boundary inside of a <code>JTextComponent</code> notifies a boundary
	 * between where the current word starts (therefore restarting the possible
	 * matches returned from <code>getWordMatches(String, int)</code>).
	 * <p>
	 * This method may be overridden to apply desired logic according to the situation.
	 *
	 * @param c the character to test.
	 * @return <code>true</code> if this character demarcates the end of a word and/or
	 * beginning of another word, <code>false</code> otherwise.
	 */
	public boolean isWordBoundary(char c) {
		return Character.isWhitespace(c);
	}

	/**
	 * The index which represents desired word match suggestion, if any. By default,
	 * this method will return only a <code>-1</code> value, indicating
	 * that no particular selection will be made.
	 * <p>
	 * This method can be overridden to return another value for any
	 * index of the array of match suggestions.
	 * <p>
	 * This method is invoked each time a word change is detected.
	 *
	 * @param matches the word matches to analyze
	 * @param word the current word containing the caret location.
	 * @param caret the caret position relative to the start of the current word.
	 * @return the index of a certain entry in the array to be selected, or a
	 * <code>-1</code> value to make no particular selection.
	 */
	public int getWordSelection(String[] matches, String word, int caret) {
		return -1;
	}

	/**
	 * Fetch the set of possible suggestions of match completion of the word
	 * containing the caret. Will return an array of <code>String</code> values
	 * which represent the entire word that would be inserted upon user selection.
	 * The selected entry replaces the whole current word, from its start up to
	 * the next word boundary.
	 * <p>
	 * This method is invoked on a background thread each time a word change is
	 * detected.
	 *
	 * @param word the current word containing the caret location.
	 * @param caret the caret position relative to the start of the current word.
	 * @return an array of possible words that match the word and caret index
	 * provided.
	 */
	public abstract String[] getWordMatches(String word, int caret);

	static class WordListModel extends AbstractListModel {
		String[] words;

		public void setWords(String[] words) {
			this.words = words;
			// An empty array gives the range 0 to -1.
			fireContentsChanged(this, 0, words.length - 1);
		}

		public int getSize() {
			if (words != null) return words.length;
			else return 0;
		}

		public Object getElementAt(int i) {
			if (words != null) return words[i];
			else return null;
		}
	}
}
