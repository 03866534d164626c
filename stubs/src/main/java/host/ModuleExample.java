// The cc.audio module example (not part of the mod).
package host;

final class ModuleExample {
    private ModuleExample() {
    }

    static int run(String[] command) {
        System.err.println("not yet");
        return 2;
    }
}
