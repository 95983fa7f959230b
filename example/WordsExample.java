/*
 * Builds and shows a window with a text area that is completed from WORDS. An anonymous
 * AutoCompleter subclass answers each lookup with the words that start with the part of the word
 * before the caret. The frame is built inside invokeLater, so all Swing work runs on the event
 * dispatch thread.
 */
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import SolleNix.Custom.AutoCompleter;

/**
 * A calling program's part: a frame with a text area, completed from a
 * small fixed list of words.
 */
public class WordsExample {

	static final String[] WORDS = {"apple", "apricot", "avocado", "banana", "blueberry", "cherry"};

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("AutoCompleter example");
				JTextArea text = new JTextArea(10, 40);
				frame.add(text);
				new AutoCompleter(text, frame) {
					public String[] getWordMatches(String word, int caret) {
						// The caret counts characters into word, so for word "apx" with caret 2
						// the prefix is "ap", which matches apple and apricot.
						String prefix = word.substring(0, caret);
						List<String> matches = new ArrayList<String>();
						for (String w : WORDS)
							if (w.startsWith(prefix)) matches.add(w);
						return matches.toArray(new String[0]);
					}
				};
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
