// The speaker example (not part of the mod).
package host;

final class SpeakerExample {
    private SpeakerExample() {
    }

    static int run(String[] command) {
        System.err.println("not yet");
        return 2;
    }
}
