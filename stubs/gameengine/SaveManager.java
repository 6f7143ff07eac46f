/*
 * Both charge methods return the same shared static reply, so a resend never answers differently
 * from the first send.
 */
package gameengine;

/**
 * Stand-in for the phone's paid SMS service, which is not part of this project. It answers unpaid:
 * every charge request reports a failed send (2), so the game shows its retry prompt. Only a
 * test's own assignment to reply makes it answer otherwise. Unlocks are kept for the run only.
 */
final class SaveManager {
    /** 0 paid, 1 back to menu, 2 send failed. */
    static byte reply = 2;
    private static int unlockedStage = -1;

    byte sendCharge() {
        return reply;
    }

    byte resendCharge() {
        return reply;
    }

    static void unlockStage(int stage) {
        unlockedStage = stage;
    }

    /** -1 until a stage has been unlocked. */
    static int getUnlockedStage() {
        return unlockedStage;
    }
}
