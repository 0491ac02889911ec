/*
 * Guesses the writing direction of a string from its characters.
 */
package general;

public class RTLUtils {

    /**
     * Decided by the first character with a strong direction.
     */
    public static boolean isRTL(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Characters without a strong direction, such as digits, spaces and punctuation, are
            // skipped, so "123 שלום" is RTL. An empty string, or one with no strong character,
            // gives false.
            switch (Character.getDirectionality(text.charAt(i))) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    return true;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                    return false;
            }
        }
        return false;
    }
}
