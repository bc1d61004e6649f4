package columbia.rules.utility;

/**
 * Splits text on any of the delimiter characters like java.util.StringTokenizer, but keeps the
 * empty fields: "a,,b" gives "a", "", "b", and a text with n delimiters gives n + 1 tokens.
 */
public class NonCollapsingStringTokenizer {

    private final String text;
    private final String delimiters;
    private int position = 0;

    public NonCollapsingStringTokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
    }

    public boolean hasMoreTokens() {
        return position <= text.length();
    }

    public String nextToken() {
        int end = position;
        while (end < text.length() && delimiters.indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String token = text.substring(position, end);
        position = end + 1;
        return token;
    }
}
