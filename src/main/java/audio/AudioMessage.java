/*
 * An empty type in the audio package, with no fields or methods.
 */
package audio;

public class AudioMessage {
}
