/*
 * Calls the robot's steering and target-choice methods through reflection, outside any battle. The
 * robot's peer is a dynamic proxy that stores each one-argument call in told, keyed by method
 * name, and answers zero for double and long returns and null for everything else. The goTo test
 * reads the last turn and move it was told. The target test fills the enemy table and distNorm
 * directly, runs selectTarget, and reads which Bot it chose.
 */
package kdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * The robot's steering and target choice, run outside a battle on a peer that answers zero and
 * records the last value it is told by each of its setters.
 */
public class KoulDestroyerRulesTest {

    /**
     * Later calls to the same setter overwrite earlier ones, so only the last value is kept.
     */
    final Map<String, Object> told = new HashMap<String, Object>();
    final KoulDestroyer robot = new KoulDestroyer();

    public KoulDestroyerRulesTest() {
        robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> {
                    if (args != null && args.length == 1) told.put(method.getName(), args[0]);
                    Class<?> type = method.getReturnType();
                    // The proxy cannot return null for a primitive return type, so double and long
                    // get zero.
                    return type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L : null;
                }));
    }

    /**
     * The distance is fixed at 100, so the sign of setMove shows whether the robot moves forwards
     * or backs up.
     */
    void goTo(double angle) throws Exception {
        Method goTo = KoulDestroyer.class.getDeclaredMethod("goTo", double.class, double.class);
        goTo.setAccessible(true);
        goTo.invoke(robot, angle, 100.0);
    }

    double turnedRight() {
        // setTurnBody is given radians; after conversion to degrees, a positive value is a turn to
        // the right.
        return Math.toDegrees((Double) told.get("setTurnBody"));
    }

    @Test
    public void goToTurnsTheShortWayAndBacksBeyond90EitherSide() throws Exception {
        // Trace: a bearing of 150 is more than 90 away, so the robot backs up and turns 150 - 180
        // = -30 degrees. A bearing of -150 turns +30 and also backs. A bearing of -60 is within
        // 90, so the robot turns -60 and moves forwards 100.
        goTo(150);
        assertEquals(-30, turnedRight(), 1e-9);
        assertEquals(-100.0, told.get("setMove"));
        goTo(-150);
        assertEquals(30, turnedRight(), 1e-9);
        assertEquals(-100.0, told.get("setMove"));
        goTo(-60);
        assertEquals(-60, turnedRight(), 1e-9);
        assertEquals(100.0, told.get("setMove"));
    }

    Object bot(String name, double bearingFromGun) throws Exception {
        // Bot is an inner class, so its constructor takes the enclosing robot as its argument.
        Constructor<?> create = Class.forName("kdf.KoulDestroyer$Bot").getDeclaredConstructor(KoulDestroyer.class);
        create.setAccessible(true);
        Object bot = create.newInstance(robot);
        bot.getClass().getField("name").set(bot, name);
        bot.getClass().getField("predBearingFromGun").set(bot, bearingFromGun);
        return bot;
    }

    @Test
    public void selectTargetPrefersTheTargetAheadOfTheGunToOneOnEitherSide() throws Exception {
        Hashtable<String, Object> enemies = new Hashtable<String, Object>();
        Object ahead = bot("ahead", 0);
        enemies.put("left", bot("left", -90));
        enemies.put("ahead", ahead);
        enemies.put("right", bot("right", 90));
        // getDeclaredField is used without setAccessible, so enemies must be reachable from
        // package kdf.
        KoulDestroyer.class.getDeclaredField("enemies").set(robot, enemies);
        robot.distNorm = 1000; // run() sets it from the battlefield
        Method selectTarget = KoulDestroyer.class.getDeclaredMethod("selectTarget");
        selectTarget.setAccessible(true);
        selectTarget.invoke(robot);
        // assertSame checks that the chosen target is the very Bot placed ahead of the gun, not
        // merely an equal one.
        assertSame(ahead, KoulDestroyer.class.getDeclaredField("target").get(robot));
    }
}
