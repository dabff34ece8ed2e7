/*
 * Runs real one-round Robocode battles against sample robots through one shared engine, then
 * checks what the robot printed, the body colours it showed, whether it painted on each turn it
 * was alive, and its rank. Each fight registers a fresh Battle listener, runs the battle to
 * completion, removes the listener, and then asserts that there were no errors and that results
 * exist for the robot. The engine is created once before all tests and closed after them. The
 * saved hit-rate file is deleted before each test, so the hit-rate tests do not depend on the
 * order the tests run in.
 */
package kdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Each test runs real one-round battles in Robocode, from the robots directory that the build
 * lays out under target/, and reads what the robot printed, its body colour and the results.
 */
public class KoulDestroyerBattleTest {

    /**
     * Matched exactly against snapshot and result names; if no snapshot has this name, self stays
     * null and onTurnEnded throws a NullPointerException.
     */
    static final String ROBOT = "kdf.KoulDestroyer*";
    static final String SENTRY = "samplesentry.BorderGuard";
    /**
     * The robot's data file under the target robots directory: deleted before each test and
     * deserialized by savedHitRates.
     */
    static final File HIT_RATE_FILE = new File("target/robots/kdf/KoulDestroyer.data/hitRate.dat");

    /**
     * Shared by every test: created in startEngine and closed in closeEngine.
     */
    static RobocodeEngine engine;

    /** What one battle showed of our robot. */
    static class Battle extends BattleAdaptor {
        final StringBuilder output = new StringBuilder();
        /**
         * ARGB ints as getBodyColor returns them, which is why the tests look for values such as
         * 0xff009696.
         */
        final Set<Integer> bodyColors = new HashSet<Integer>();
        int turnsAlive;
        /**
         * Counts only alive turns whose graphics record is longer than one byte, so a test can
         * require it to equal turnsAlive.
         */
        int turnsPainted;
        /**
         * Set once the robot comes within reach of a sentry: from that turn on its output is not
         * kept. A collision reaches the robot as a HitRobotEvent, which does not tell sentries.
         */
        boolean sentryTouched;
        BattleResults result;
        final StringBuilder errors = new StringBuilder();

        public void onTurnEnded(TurnEndedEvent event) {
            IRobotSnapshot self = null, sentry = null;
            for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
                if (robot.getName().equals(ROBOT)) self = robot;
                if (robot.getName().equals(SENTRY)) sentry = robot;
            }
            // The check is a square box of 60 on each axis, not a circle: a gap of 50 in x and 55
            // in y sets the flag. Nothing clears it later in the battle, and with no sentry
            // present it is never set.
            if (sentry != null && Math.abs(self.getX() - sentry.getX()) < 60
                    && Math.abs(self.getY() - sentry.getY()) < 60) sentryTouched = true;
            // Appending every turn's snapshot lets printed() search the whole battle up to the
            // first sentry contact.
            if (!sentryTouched) output.append(self.getOutputStreamSnapshot());
            // Recorded on every turn, whether or not the robot is alive.
            bodyColors.add(self.getBodyColor());
            if (self.getState().isAlive()) {
                turnsAlive++;
                try {
                    // Public on the engine's snapshot class, which its own class loader holds, and
                    // the engine's record of what onPaint drew: one byte when it drew nothing.
                    byte[] calls = (byte[]) self.getClass().getMethod("getGraphicsCalls").invoke(self);
                    if (calls != null && calls.length > 1) turnsPainted++;
                } catch (ReflectiveOperationException e) {
                    // A missing or failing reflective call fails the test rather than leaving the
                    // turn uncounted.
                    throw new AssertionError(e);
                }
            }
        }

        public void onBattleCompleted(BattleCompletedEvent event) {
            // The listed results cover every robot; result stays null if none has ROBOT as team
            // leader, which fight then rejects.
            for (BattleResults results : event.getIndexedResults()) {
                if (results.getTeamLeaderName().equals(ROBOT)) result = results;
            }
        }

        public void onBattleError(BattleErrorEvent event) {
            // One error per line, so the assertion in fight shows all of them in its failure
            // message.
            errors.append(event.getError()).append('\n');
        }

        boolean printed(String text) {
            return output.indexOf(text) >= 0;
        }
    }

    @BeforeClass
    public static void startEngine() {
        // The target directory serves as the Robocode home, where the build puts the robots
        // directory.
        engine = new RobocodeEngine(new File("target"));
    }

    /** Each battle starts with no hit rates saved, unless the test writes the file itself. */
    @Before
    public void forgetHitRates() throws IOException {
        // deleteIfExists does not fail when an earlier test saved nothing.
        Files.deleteIfExists(HIT_RATE_FILE.toPath());
    }

    @AfterClass
    public static void closeEngine() {
        engine.close();
    }

    static Battle fight(int sentryBorder, String opponents) {
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        try {
            // An 800 by 600 field, one round, 450 inactivity turns, gun cooling 0.1, the given
            // sentry border, and enemy names not hidden. Passing true waits for the battle to
            // finish, so the listener's fields are complete when fight reads them.
            engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), 1, 450, 0.1,
                    sentryBorder, false, engine.getLocalRepository(ROBOT + "," + opponents)), true);
        } finally {
            // Removed in finally, so a battle that throws does not leave its listener attached to
            // the shared engine for later tests.
            engine.removeBattleListener(battle);
        }
        // Comparing against the empty string puts any recorded errors in the failure message.
        assertEquals("", battle.errors.toString());
        assertTrue("battle ran with the robot", battle.result != null);
        return battle;
    }

    static Battle fight(String opponents) {
        return fight(0, opponents);
    }

    @SuppressWarnings("unchecked")
    static Map<String, ?> savedHitRates() throws IOException, ClassNotFoundException {
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(HIT_RATE_FILE));
        try {
            // An unchecked cast: the test only uses the keys.
            return (Map<String, ?>) input.readObject();
        } finally {
            input.close();
        }
    }

    @Test
    public void meleeSelectsTargetsFiresAndAvoidsCrowds() {
        // Three opponents make this a melee.
        Battle battle = fight("sample.SpinBot,sample.Crazy,sample.Walls");
        assertTrue(battle.printed("Selected Target:"));
        assertTrue(battle.printed("Firing Strength:"));
        assertTrue("crowd avoidance colour", battle.bodyColors.contains(0xff009696));
    }

    @Test
    public void duelSweepsWeavesRamsAndWins() {
        Battle battle = fight("sample.SittingDuck");
        assertTrue(battle.printed("Starting Scan"));
        assertTrue(battle.printed("Scan Complete"));
        assertTrue("weave colour", battle.bodyColors.contains(0xff969600));
        assertTrue("ram colour", battle.bodyColors.contains(0xff960000));
        // Rank 1 means the robot won the one round.
        assertEquals(1, battle.result.getRank());
    }

    @Test
    public void hitRatesAreKeptBetweenBattles() throws Exception {
        // The first battle finds no file because of forgetHitRates and saves one on the way out;
        // the second battle loads that file, so the message must not appear.
        assertTrue(fight("sample.SittingDuck").printed("Could not load hitRate"));
        assertTrue(savedHitRates().containsKey("sample.SittingDuck"));
        assertFalse(fight("sample.SittingDuck").printed("Could not load hitRate"));
    }

    @Test
    public void unreadableHitRateFileStartsAfreshAndIsRewritten() throws Exception {
        HIT_RATE_FILE.getParentFile().mkdirs();
        // These bytes are not a serialized object, so loading must fail and the robot must carry
        // on fighting.
        Files.write(HIT_RATE_FILE.toPath(), "not a table".getBytes("UTF-8"));
        Battle battle = fight("sample.SittingDuck");
        assertTrue(battle.printed("Could not load hitRate"));
        assertTrue("still fights", battle.printed("Firing Strength:"));
        assertTrue(savedHitRates().containsKey("sample.SittingDuck"));
    }

    @Test
    public void sentryIsNeverSelected() {
        // A border of 100 makes the first robot in the list a sentry, so only sample.Walls remains
        // a fair target.
        Battle battle = fight(100, SENTRY + ",sample.Walls");
        assertTrue(battle.printed("Selected Target:sample.Walls"));
        assertFalse(battle.printed("Selected Target:" + SENTRY));
    }

    @Test
    public void debugOverlayIsPaintedEachTurn() {
        System.setProperty("PAINTING", "true");
        try {
            Battle battle = fight("sample.SittingDuck");
            assertEquals(battle.turnsAlive, battle.turnsPainted);
            assertFalse(battle.printed("occurred on robocode.PaintEvent"));
        } finally {
            // Cleared in finally, so later tests run without the property.
            System.clearProperty("PAINTING");
        }
    }
}
