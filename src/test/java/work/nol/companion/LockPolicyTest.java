/*
 * Checks LockPolicy without Android: a stored lock starts locked, challenges begin one at a time
 * and only for known actions, success unlocks only while resumed, and failure restores the earlier
 * state.
 */
package work.nol.companion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockPolicyTest {
    @Test public void storedLockLocksEveryStart() {
        assertTrue(new LockPolicy(true).locked());
        assertFalse(new LockPolicy(false).locked());
    }

    @Test public void oneChallengeAtATimeForKnownActionsOnly() {
        LockPolicy policy = new LockPolicy(false);
        // finish with no challenge begun returns false; lockNow is not a challenge action, but
        // enable is, and the policy is locked while that challenge is pending.
        assertFalse(policy.finish(true));
        assertFalse(policy.begin("lockNow"));
        assertTrue(policy.begin("enable"));
        assertFalse(policy.begin("unlock"));
        assertTrue(policy.locked());
    }

    @Test public void successUnlocksOnlyInForeground() {
        LockPolicy policy = new LockPolicy(false);
        policy.resume();
        policy.begin("enable");
        assertTrue(policy.finish(true));
        assertTrue(policy.enabled());
        assertFalse(policy.locked());
        policy.pause();
        assertTrue(policy.locked());
        policy.begin("unlock");
        assertTrue(policy.finish(true));
        assertTrue(policy.locked());
    }

    @Test public void failureRestoresOrKeepsTheLock() {
        LockPolicy policy = new LockPolicy(false);
        policy.resume();
        policy.begin("enable");
        policy.finish(false);
        assertFalse(policy.enabled() || policy.locked());

        policy = new LockPolicy(true);
        policy.resume();
        policy.begin("unlock");
        policy.finish(true);
        policy.begin("disable");
        // Pausing and resuming between begin and finish keeps the pending disable, and its failure
        // leaves the lock on.
        policy.pause();
        policy.resume();
        policy.finish(false);
        assertTrue(policy.enabled() && policy.locked());
    }
}
