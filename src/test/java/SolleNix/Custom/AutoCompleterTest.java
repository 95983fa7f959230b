/*
 * Tests an AutoCompleter attached to a text field in a shown frame, using real key and mouse
 * events from a Robot. Before each test, a frame with the field and a button is shown, a Words
 * completer is attached and the field is focused. Each test then types and polls the popup on the
 * event dispatch thread until the expected state appears, failing after about five seconds. Words
 * records each lookup as "word/caret" in calls. It can park the first lookup of a chosen word on a
 * semaphore to act as a slow lookup, and it returns a settable preselection.
 */
package SolleNix.Custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives an AutoCompleter on a shown frame with real key and mouse events.
 */
class AutoCompleterTest {

	static final String[] WORDS = {"apple", "apricot", "avocado", "bar", "banana"};

	/**
	 * Lookups add to this list while the test thread and the event dispatch thread read it, so a
	 * concurrent list is used.
	 */
	final List<String> calls = new CopyOnWriteArrayList<String>();
	JFrame frame;
	JTextField field;
	JButton button;
	Words words;
	Robot robot;

	/** The calling program's part: matches by the word's part before the caret. */
	class Words extends AutoCompleter {
		/**
		 * Returned as the preselected row; -1 asks for no preselection.
		 */
		volatile int selection = -1;
		volatile boolean dot;
		/**
		 * The word whose next lookup blocks on gate until the test releases it.
		 */
		volatile String held;
		volatile Thread holder;
		/**
		 * Starts with no permits, so a held lookup waits until the test calls release.
		 */
		final Semaphore gate = new Semaphore(0);

		Words() {
			super(field, frame);
		}

		public String[] getWordMatches(String word, int caret) {
			calls.add(word + "/" + caret);
			// held is cleared first so only one lookup blocks, and holder is set before acquiring
			// so the test can wait for holder to be non-null to know the lookup is parked.
			if (word.equals(held)) {
				held = null;
				holder = Thread.currentThread();
				gate.acquireUninterruptibly();
			}
			List<String> matches = new ArrayList<String>();
			for (String w : WORDS)
				if (w.startsWith(word.substring(0, caret))) matches.add(w);
			return matches.toArray(new String[0]);
		}

		public int getWordSelection(String[] matches, String word, int caret) {
			return selection;
		}

		public boolean isWordBoundary(char c) {
			// With dot set, typing "a.b" makes the lookup see only "b" with caret 1.
			return super.isWordBoundary(c) || dot && c == '.';
		}
	}

	@BeforeEach
	void show() throws Exception {
		robot = new Robot();
		robot.setAutoDelay(10);
		// Each Robot event then waits for the event queue to go idle before the next one.
		robot.setAutoWaitForIdle(true);
		edt(() -> {
			frame = new JFrame();
			field = new JTextField(30);
			button = new JButton("other");
			JPanel panel = new JPanel();
			panel.add(field);
			panel.add(button);
			frame.add(panel);
			words = new Words();
			frame.pack();
			frame.setLocation(100, 100);
			frame.setVisible(true);
			return null;
		});
		// Key events from the Robot only reach the field once it owns the focus.
		focus();
	}

	@AfterEach
	void dispose() throws Exception {
		edt(() -> {
			// This also disposes the completer's popup, which is a window owned by the frame.
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Test
	void suggestsWhileTyping() throws Exception {
		type("foo ap");
		waitListed("apple", "apricot");
		// Only the word around the caret is looked up, not the whole text "foo ap".
		assertEquals("ap/2", calls.get(calls.size() - 1));
		type(" br");
		key(KeyEvent.VK_LEFT);
		type("a");
		// Typing "a" between "b" and "r" gives "bar" with caret 2, so the text after the caret is
		// passed as well.
		waitFor(() -> calls.contains("bar/2"));
		// A slow lookup of an older word must not replace the newer word's list.
		words.held = "a";
		// The lookup of "a" parks, so the later lookup of "av" finishes first; after the parked
		// one is released, its result must not replace avocado.
		key(KeyEvent.VK_END);
		type(" a");
		waitFor(() -> words.holder != null);
		type("v");
		waitListed("avocado");
		words.gate.release();
		words.holder.join(5000);
		waitListed("avocado");
	}

	@Test
	void completesWithKeys() throws Exception {
		type("foo pxyz");
		// Four lefts move the caret from 8 to 4, just before "p", so typing "a" makes the word
		// "apxyz" with caret 1.
		for (int i = 0; i < 4; i++)
			key(KeyEvent.VK_LEFT);
		type("a");
		waitListed("apple", "apricot", "avocado");
		// The first DOWN moves from no selection to row 0.
		key(KeyEvent.VK_DOWN);
		assertEquals(0, selected());
		key(KeyEvent.VK_DOWN);
		assertEquals(1, selected());
		key(KeyEvent.VK_UP);
		assertEquals(0, selected());
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_ENTER);
		// Enter replaces the whole word "apxyz", including the part after the caret, with the
		// chosen match.
		waitFor(() -> field.getText().equals("foo apricot"));
	}

	@Test
	void completesWithClick() throws Exception {
		type("ap");
		waitListed("apple", "apricot");
		// The cell centre is found on the event dispatch thread and turned into screen coordinates
		// for the Robot.
		Point p = edt(() -> {
			JList list = list(popup());
			Rectangle cell = list.getCellBounds(1, 1);
			Point c = new Point((int) cell.getCenterX(), (int) cell.getCenterY());
			SwingUtilities.convertPointToScreen(c, list);
			return c;
		});
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> field.getText().equals("apricot"));
	}

	@Test
	void escapeDismissesUntilNextWord() throws Exception {
		type("ap");
		waitListed("apple", "apricot");
		key(KeyEvent.VK_ESCAPE);
		waitFor(() -> !popup().isVisible());
		type("r b");
		waitListed("bar", "banana");
		// After Escape, continuing the same word does no lookup; the space starts a new word,
		// which is listed again.
		assertFalse(calls.contains("apr/3"));
	}

	@Test
	void preselects() throws Exception {
		words.selection = 1;
		type("ap");
		waitFor(() -> popup().isVisible() && list(popup()).getSelectedIndex() == 1);
		key(KeyEvent.VK_ENTER);
		waitFor(() -> field.getText().equals("apricot"));
	}

	@Test
	void showsWhenEmpty() throws Exception {
		type("ap");
		waitListed("apple", "apricot");
		// A slow empty lookup of an older word must not hide the newer word's list.
		words.held = "apz";
		// The lookup for "apz" parks; BACK_SPACE then brings back "ap" with row 1 preselected, and
		// the late empty result must not hide that list.
		type("z");
		waitFor(() -> words.holder != null);
		words.selection = 1;
		key(KeyEvent.VK_BACK_SPACE);
		waitFor(() -> list(popup()).getSelectedIndex() == 1);
		words.gate.release();
		words.holder.join(5000);
		waitListed("apple", "apricot");
		type("z");
		// An empty match list hides the popup by default; after setShowWhenEmpty(true), typing
		// "apzz" shows an empty list.
		waitFor(() -> !popup().isVisible());
		words.setShowWhenEmpty(true);
		type("z");
		waitListed();
	}

	@Test
	void keepsImmutableMatches() throws Exception {
		words.setImmutable(true);
		type("a");
		waitListed("apple", "apricot", "avocado");
		type(" ");
		waitFor(() -> !popup().isVisible());
		type("b");
		waitListed("apple", "apricot", "avocado");
		// One lookup is made, and its matches are shown again for the new word "b".
		assertEquals(Arrays.asList("a/1"), calls);
	}

	@Test
	void usesOwnWordBoundary() throws Exception {
		words.dot = true;
		type("a.b");
		waitFor(() -> calls.contains("b/1"));
		assertFalse(calls.contains("a.b/3"));
	}

	@Test
	void hidesOnBoundaryCaretMoveAndFocusLoss() throws Exception {
		type("ap");
		waitListed("apple", "apricot");
		type(" ");
		waitFor(() -> !popup().isVisible());
		type("ap");
		waitListed("apple", "apricot");
		key(KeyEvent.VK_LEFT);
		waitFor(() -> !popup().isVisible());
		type("p");
		waitListed("apple", "apricot");
		// Moving the focus to the button must hide the popup.
		edt(() -> button.requestFocusInWindow());
		waitFor(() -> !popup().isVisible());
	}

	@Test
	void keysStopAtTheEnds() throws Exception {
		AtomicInteger actions = new AtomicInteger();
		field.addActionListener(e -> actions.incrementAndGet());
		type("ap");
		waitListed("apple", "apricot");
		key(KeyEvent.VK_UP);
		assertEquals(-1, selected());
		// With no row selected, Enter reaches the field's action listener and leaves the text
		// unchanged.
		key(KeyEvent.VK_ENTER);
		assertEquals(1, actions.get());
		assertEquals("ap", edt(() -> field.getText()));
		for (int i = 0; i < 3; i++)
			key(KeyEvent.VK_DOWN);
		// With two matches, DOWN stops at row 1 and UP stops at row 0.
		assertEquals(1, selected());
		for (int i = 0; i < 3; i++)
			key(KeyEvent.VK_UP);
		assertEquals(0, selected());
	}

	@Test
	void placesPopupBelowWordAndInNewWindow() throws Exception {
		type("foo ap");
		// The word starts at index 4 of "foo ap", so the popup sits one font line below that
		// character, and it follows the frame when it moves.
		waitFor(() -> popup().isVisible() && popup().getLocationOnScreen().equals(below(4)));
		edt(() -> {
			frame.setLocation(frame.getX() + 40, frame.getY() + 30);
			return null;
		});
		waitFor(() -> popup().getLocationOnScreen().equals(below(4)));
		JFrame other = edt(() -> {
			JFrame f = new JFrame();
			// Adding the field to a new frame removes it from the old panel, so the field must be
			// focused again.
			f.add(field);
			f.pack();
			f.setLocation(300, 300);
			f.setVisible(true);
			return f;
		});
		focus();
		type(" ap");
		// In "foo ap ap" the new word starts at index 7, and the popup must now be owned by the
		// new frame.
		waitFor(() -> popup().isVisible() && popup().getLocationOnScreen().equals(below(7)));
		assertSame(other, edt(() -> popup().getOwner()));
	}

	/** The popup owned by the field's window, the newest first. */
	JWindow popup() {
		Window[] owned = SwingUtilities.getWindowAncestor(field).getOwnedWindows();
		// Scanning from the end gives the last JWindow that getOwnedWindows returns.
		for (int i = owned.length - 1; i >= 0; i--)
			if (owned[i] instanceof JWindow) return (JWindow) owned[i];
		return null;
	}

	static JList list(JWindow popup) {
		// The JList is found as the view of the scroll pane that is the popup's first content
		// component.
		return (JList) ((JScrollPane) popup.getContentPane().getComponent(0)).getViewport().getView();
	}

	/** Where the popup belongs: one font line below the word start. */
	Point below(int wordstart) throws Exception {
		// modelToView gives the bounds of the character at wordstart in field coordinates.
		Point p = field.modelToView(wordstart).getLocation();
		SwingUtilities.convertPointToScreen(p, field);
		p.translate(0, field.getFontMetrics(field.getFont()).getHeight());
		return p;
	}

	int selected() throws Exception {
		return edt(() -> list(popup()).getSelectedIndex());
	}

	void waitListed(String... expected) throws Exception {
		waitFor(() -> {
			if (!popup().isVisible()) return false;
			JList list = list(popup());
			List<Object> shown = new ArrayList<Object>();
			for (int i = 0; i < list.getModel().getSize(); i++)
				shown.add(list.getModel().getElementAt(i));
			// Rows are compared in order; with no arguments this expects a visible but empty list.
			return shown.equals(Arrays.asList(expected));
		});
	}

	void focus() throws Exception {
		edt(() -> {
			field.requestFocus();
			return null;
		});
		waitFor(() -> field.isFocusOwner());
	}

	void type(String s) {
		for (char c : s.toCharArray())
			key(c == ' ' ? KeyEvent.VK_SPACE : c == '.' ? KeyEvent.VK_PERIOD : KeyEvent.VK_A + c - 'a');
	}

	void key(int code) {
		robot.keyPress(code);
		robot.keyRelease(code);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked on the event dispatch thread every 20 ms.
		while (!edt(condition)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait runs the task, and get returns its result or rethrows its failure wrapped
		// in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
