/*
 * Drives a Robocode robot for melee and one-on-one battles. Each pass of run() advances a radar
 * and targeting state machine and a movement state machine, then calls execute(). onScannedRobot
 * keeps a table of enemy records with each enemy's position, energy, turn rate and the point where
 * a bullet fired now would meet it. selectTarget scores those records, and tryFire turns the gun
 * toward the chosen enemy's predicted point and fires once the error is small. A static per-name
 * hit-rate table is loaded from a data file while still unset, is saved when the battle ends, and
 * feeds the target score, the firing tolerance and the fire power. Soft wall lines, checked by
 * custom conditions and onCustomEvent, may be pulled inward toward a region clear of enemies, and
 * AVOID movement heads for the grid cell with the lowest enemy-closeness score.
 */
package kdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RadarTurnCompleteCondition;
import robocode.RobocodeFileOutputStream;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TurnCompleteCondition;
import robocode.util.Utils;

import static robocode.util.Utils.normalRelativeAngleDegrees;

public class KoulDestroyer extends AdvancedRobot {

    /**
     * Large enough that setAhead or setBack keeps the robot driving until another command replaces
     * it.
     */
    static final int LOTS = 99999;

    /**
     * Margin in pixels between the arena edge and the default soft walls that trigger the custom
     * wall events.
     */
    static final int SOFT_WALL = 80;
    /**
     * Centre in pixels of the cell chosen by AVOID: the cell index is scaled by 36 and offset by
     * 18. It is also drawn in onPaint.
     */
    private int safeX = 0;
    private int safeY = 0;
    /**
     * Grid bounds of enemy cells, recomputed every 6 ticks. After that step, maxX and maxY hold
     * the count of free cells beyond the largest enemy cell rather than an index.
     */
    private int minX = 0;
    private int minY = 0;
    private int maxX = 0;
    private int maxY = 0;
    /**
     * Soft wall coordinates in pixels, tested by the custom conditions. Each UPDATE pass resets
     * them to the SOFT_WALL defaults, then may pull one of them inward.
     */
    private int eastWall;
    private int westWall;
    private int northWall;
    private int southWall;
    
    /**
     * Start time of the current AVOID episode; AVOID ends 24 ticks after it.
     */
    private double lastAvoided = 0;
    
    /**
     * Serializable so the static table can be written with ObjectOutputStream. Both counts start
     * at 1, so a new entry has rate 1.0 and the divisor is never zero; 2 hits and 5 shots recorded
     * give 3/6 = 0.5.
     */
    private static class HitRate implements Serializable { 
    	double hits   = 1.0;
    	double shots  = 1.0;
    	public void incHits(){
    		hits += 1.0;
    	}
    	public void incShots(){
    		shots += 1.0;
    	}
    	public double getRate(){
    		return hits/shots;
    	}
    }
    
    /**
     * Non-static inner class, so updateBearings can read the robot's current headings. Angles are
     * in degrees, positions are battlefield pixels with y growing upward, and age is the tick of
     * the last sighting.
     */
    private class Bot {
        public String name;
        public double distance;
        public double velocity;
        public double heading;
        public double yawRate;
        public double energy;
        public double age;
        public double hitRate;
        public double firePower;
        public double threatLevel;

        public double x;
        public double y;

        /**
         * Where the enemy is expected to be when a bullet fired now arrives, clamped to 16 pixels
         * inside each edge.
         */
        public double predX;
        public double predY;

        public double bearingFromRadar;
        public double bearingFromGun;
        public double bearingFromSelf;

        public double predBearingFromGun;
        public double predAbsoluteBearingFromSelf;
        public double predBearingFromSelf;

        /**
         * Recomputes relative bearings from the stored positions after the robot has moved or
         * turned, without a new scan. Each value is normalized to -180..180, so its sign gives the
         * turn direction.
         */
        public void updateBearings(){
        	double enemyAbsoluteBearing = getAsBearing(x,y);
            bearingFromSelf = normalRelativeAngleDegrees(enemyAbsoluteBearing - getHeading());
            bearingFromGun = normalRelativeAngleDegrees(enemyAbsoluteBearing - getGunHeading());
            bearingFromRadar = normalRelativeAngleDegrees(enemyAbsoluteBearing - getRadarHeading());
            predAbsoluteBearingFromSelf = getAsBearing(predX,predY);
            predBearingFromSelf = normalRelativeAngleDegrees(predAbsoluteBearingFromSelf - getHeading());
            predBearingFromGun = normalRelativeAngleDegrees(predAbsoluteBearingFromSelf - getGunHeading());
        }
    }
    /**
     * These conditions are polled by hand in the loop, not registered as events. turnCheck is null
     * when no body turn is being waited on.
     */
    TurnCompleteCondition turnCheck = null;
    RadarTurnCompleteCondition radarCheck = null;
    /**
     * START_FIELD and FIELD do one full radar sweep and then pick a target, and TARGET keeps the
     * radar on it. UPDATE, used with several enemies, spins the radar without stopping and
     * rebuilds the closeness grid.
     */
    private enum ScanState { START_FIELD, FIELD, TARGET, UPDATE };
    /**
     * State to fall back to when the target is lost; it becomes START_FIELD once at most one enemy
     * remains.
     */
    ScanState defaultScanState = ScanState.UPDATE;
    ScanState scanState;
    /**
     * Order matters: RAND1, RAND2 and RAND3 advance by ordinal+1, so they lead to START_RAND2,
     * START_RAND3 and AVOID in turn.
     */
    private enum MoveState { RAND1, START_RAND2, RAND2, START_RAND3, RAND3, AVOID, START_RAND1, RAM, WALL };
    MoveState moveState;
    boolean isForward;
    /**
     * Radar spin direction, 1 for clockwise or -1.
     */
    int rotDir;
    Random rand;
    /**
     * Static so it outlives the robot instance of each round; it is loaded only while still null.
     */
    static Hashtable<String, HitRate> hitRate = null;

    /**
     * Enemy records keyed by name, rebuilt at the start of each round.
     */
    Hashtable<String,Bot> enemies = null;
    Bot target = null;
    /**
     * Divisor and weights for the target score in selectTarget. distNorm is the arena diagonal, so
     * the distance term runs from 0 to 10.
     */
    double distNorm;
    double distWeight      = 10.0;
    double energyNorm      = 150.0;
    double energyWeight    = 5.0;
    double hitRateWeight   = 10.0;
    double bearingNorm     = 180.0;
    double bearingWeight   = 0.5;
    double threatNorm      = 6.0;
    double threatWeight    = 2.0;
    /**
     * Per-tick decay factor for threatLevel. After about 69 ticks a threat is halved, since
     * 0.99^69 ≈ 0.5.
     */
    double alpha = 0.99;

    int scanCount = 0;
    /**
     * Grid of 36-pixel cells covering the arena, rounded up so partial cells at the edges count.
     * An 800x600 arena gives 23 columns and 17 rows.
     */
    int scanfieldHeight = 0;
    int scanfieldWidth = 0;
    double[][] scanfield;
    /**
     * run:  KoulDestroyer's default behavior
     */
    public void run() {
    	distNorm = Math.sqrt(Math.pow(getBattleFieldHeight(),2.0)+Math.pow(getBattleFieldWidth(),2.0));
    	scanfieldWidth = (int)Math.ceil(getBattleFieldWidth()/36.0);
    	scanfieldHeight = (int)Math.ceil(getBattleFieldHeight()/36.0);
    	scanfield = new double[scanfieldHeight][scanfieldWidth];
    	rand = new Random();
        // A failure to read or cast the file leaves an empty table, so a first battle without the
        // file starts from scratch.
        if (hitRate == null){
	        try{
	            FileInputStream file = new FileInputStream(getDataFile("hitRate.dat"));
	            try{
	            	ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(file));
	            	hitRate = (Hashtable<String, HitRate>)input.readObject();
	            }
	            finally{
	            	file.close();
	            }
	        }catch(ClassNotFoundException e){
	            e.printStackTrace();
	            System.out.println("Could not load hitRate");
	            hitRate = new Hashtable<String,HitRate>();
	        }catch(IOException e){
	            e.printStackTrace();
	            System.out.println("Could not load hitRate");
	            hitRate = new Hashtable<String,HitRate>();
	        }
        }
        
        enemies = new Hashtable<String,Bot>();
        target = null;

        scanState = ScanState.UPDATE;
        moveState = MoveState.AVOID;

        isForward = true;

        setColors(new Color(0x00,0x96,0x00),Color.red,Color.white,Color.green,new Color(0xC8,0xFF,0xC8));
        rotDir = rand.nextBoolean()?1:-1;

        // Gun and radar turns are kept independent of body turns, so movement does not disturb
        // aiming or the radar sweep.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);

        // Each condition raises a CustomEvent on every tick the robot is past the matching soft
        // wall, and onCustomEvent decides whether to turn or reverse.
        addCustomEvent(new Condition("northwall") {
            public boolean test() {
                return (getY() >= northWall);
            }
        });

        addCustomEvent(new Condition("southwall") {
            public boolean test() {
                return (getY() <= southWall);
            }
        });

        addCustomEvent(new Condition("westwall") {
            public boolean test() {
                return (getX() <= westWall);
            }
        });
        addCustomEvent(new Condition("eastwall") {
            public boolean test() {
                return (getX() >= eastWall);
            }
        });


        //If Alone
        if (getOthers() < 2){
        	moveState = MoveState.RAM;
        	defaultScanState = ScanState.START_FIELD;
            scanState = defaultScanState;
        	
        }
        
        // Each pass issues only non-blocking set* commands and ends with execute(), so one pass
        // takes one game tick.
        while (true) {

          switch(scanState) {
            case START_FIELD:
                northWall = (int)getBattleFieldHeight()-SOFT_WALL;
                southWall = SOFT_WALL;
                eastWall = (int)getBattleFieldWidth()-SOFT_WALL;
                westWall = SOFT_WALL;

                // One full radar turn in rotDir. Enemies found during it are recorded by
                // onScannedRobot.
                setTurnRadarRight(360*rotDir);
                scanState = ScanState.FIELD;
                radarCheck = new RadarTurnCompleteCondition(this);
                System.out.println("Starting Scan");
                break;
            case FIELD:
                System.out.println("Scanning");
                // Becomes true once the sweep has finished, by which point the enemy table has
                // been filled for selectTarget.
                if (radarCheck.test()){
                    scanState = ScanState.TARGET;
                    selectTarget();
                    System.out.println("Scan Complete");
                }
                break;
            case TARGET:
                if (target == null){ //couldnt find robits
                    scanState = ScanState.START_FIELD;
                    break;
                }

                // Uses the bearing from the latest scan to keep the radar locked on the target;
                // this runs before updateBearings refreshes the other bearings.
                setTurnRadarRight(target.bearingFromRadar);
                target.updateBearings();
                tryFire(target);
              
                break;
            case UPDATE:
              //select a target once none is held
            	if (target == null && getTime() > 6){
            		selectTarget();
            	}
            	//update scanfield every 6 ticks
            	if (getTime() % 6 == 0){
            		// Starts from a fresh grid and sums over every stored record, including
            		// enemies not seen recently.
            		scanfield = new double[scanfieldHeight][scanfieldWidth];
            		minX = 999999;
                	minY = 999999;
                	maxX = -1;
                	maxY = -1;
            		for (Bot bot : enemies.values()){
            			// The cast applies to bot.x before the integer division, so x = 400 falls
            			// in column 11.
            			int botX = (int)bot.x/36;
	                    int botY = (int)bot.y/36;
	                    
	                    if (botX < minX){
	                    	minX = botX;
	                    }
	                    if (botY < minY){
	                    	minY = botY;
	                    }
	                    if (botX > maxX){
	                    	maxX = botX;
	                    }
	                    if (botY > maxY){
	                    	maxY = botY;
	                    }
	                    // Each cell scores higher the closer it is to an enemy, and AVOID seeks
	                    // the lowest cell.
	                    for (int row = 0; row < scanfieldHeight; row++){
	                    	for (int col = 0; col < scanfieldWidth; col++){
	                    		// With 23 columns and an enemy in column 5, column 5 gains 23² =
	                    		// 529 and column 0 gains 18² = 324. Scores grow with the number of
	                    		// enemies.
	                    		scanfield[row][col] += Math.pow(scanfieldWidth-Math.abs(botX-col),2.0);
	                    		scanfield[row][col] += Math.pow(scanfieldHeight-Math.abs(botY-row),2.0);
	                    	}
	                    }
            		}
            		// Turns the largest index into a count of free cells: with 23 columns and the
            		// easternmost enemy in column 15, 8 columns are free to its east.
            		maxX = scanfieldWidth-maxX;
            		maxY = scanfieldHeight-maxY;
                }
            	int myX = (int) getX()/36;
            	int myY = (int) getY()/36;
            	//select minefield space based upon largest clear quadrant
            	northWall = (int)getBattleFieldHeight()-SOFT_WALL;
                southWall = SOFT_WALL;
                eastWall = (int)getBattleFieldWidth()-SOFT_WALL;
                westWall = SOFT_WALL;
                // The robot is west of every enemy and more than 3 free columns exist, so the east
                // wall moves 2 cells short of the westmost enemy column. minX = 8 puts it at 6*36
                // = 216 pixels. The next three branches do the same for the east side, the south
                // side (north wall) and the north side (south wall).
                if (myX<minX && minX > 3){
                	eastWall = (minX-2)*36;
                }
                else if (scanfieldWidth-myX<maxX && maxX > 3){
                	westWall = (scanfieldWidth-maxX+2)*36;
                }
                else if (myY<minY && minY > 3){
                	northWall = (minY-2)*36;
                }
                else if (scanfieldHeight-myY<maxY && maxY > 3){
                	southWall = (scanfieldHeight-maxY+2)*36;
                }
                else if (minX >= maxX && minX >= maxY && minX >= minY){
                	if (minX > 6){
                		eastWall = (minX-2)*36;
                	}
                }
                else if (maxX >= minX && maxX >= maxY && maxX >= minY){
                	if (maxX > 6){
                		westWall = (scanfieldWidth-maxX+2)*36;
                	}
                }
                else if (minY >= maxY && minY >= maxX && minY >= minX){
                	if (minY > 6){
                		northWall = (minY-2)*36;
                	}
                }
                else if (maxY >= minY && maxY >= maxX && maxY >= minX){
                	if (maxY > 6){
                		southWall = (scanfieldHeight-maxY+2)*36;
                	}
                }
            	
            	//smart scanning
            	int startAngle=720;
            	int stopAngle=-360;
            	int nearWall=0;
                if (myX > scanfieldWidth-5){
                	nearWall = 1;
                	startAngle=360+10;
                	stopAngle=180-10;
                }else if(myX<4){
                	nearWall = 1;
                	startAngle=180+10;
                	stopAngle=0-10;
                }
                
                if (myY > scanfieldHeight-5){
                	nearWall = 1;
                	startAngle=(startAngle<(270+20))?startAngle:270+20;
                	stopAngle=(stopAngle>(90-10))?stopAngle:90-10;
                }else if (myY < 4){
                	nearWall = 1;
                	startAngle=(startAngle<(90+10))?startAngle:90+10;
                	stopAngle=(stopAngle>(270-10))?stopAngle:270-10;
                }
                // Wraps the bounds into 0..360, so 370 becomes 10 and -10 becomes 350.
                if (startAngle>360) {
                	startAngle = startAngle-360;
                }
                if (stopAngle<0){
                	stopAngle = stopAngle+360;
                }
                double curRadarHeading = getRadarHeading();
                if (nearWall == 1){
                	// When the arc wraps through 0, a heading below stopAngle is lifted by 360.
                	// rotDir then leaves the arc by the shorter side. With arc 290..80, heading
                	// 350 gives 60-90 < 0, so the radar turns counter-clockwise back to 290.
                	// Heading 30 becomes 390 and gives 100-50 > 0, so it turns clockwise to 80.
                	// Outside the arc, rotDir keeps its value.
                	if (startAngle > stopAngle){
                		if (curRadarHeading>startAngle || curRadarHeading<stopAngle){
                			if (curRadarHeading<stopAngle){
                				curRadarHeading+=360;
                			}
                			rotDir=((curRadarHeading-startAngle)-((stopAngle+360)-curRadarHeading))>0?1:-1;
                		}
                	}else{
                		if (curRadarHeading>startAngle && curRadarHeading<stopAngle){
                			rotDir=((curRadarHeading-startAngle)-((stopAngle)-curRadarHeading))>0?1:-1;
                		}
                	}
                	System.out.println("RadarHeading: "+Double.toString(curRadarHeading));
                	System.out.println("clockwiseBound: "+Double.toString(startAngle));
                	System.out.println("counterClockBound: "+Double.toString(stopAngle));
                	System.out.println("rotDir: "+Double.toString(rotDir));
                }
                // Resetting a full turn on every pass keeps the radar spinning without ever
                // running out of remaining turn.
                setTurnRadarRight(360*rotDir);
                if (target != null){
                    target.updateBearings();
                    tryFire(target);
                }
            break;
          }

          //update state
          switch (moveState){
          // Full speed ahead with a right turn of 40..69 degrees, since nextInt(30) gives 0..29.
          // RAND1 then waits for that turn to finish.
          case START_RAND1:
                setBodyColor(new Color(0x00,0x96,0x00));
                setAhead(LOTS);
                isForward = true;
                setTurnRight(rand.nextInt(30)+40);
                turnCheck = new TurnCompleteCondition(this);
                moveState = MoveState.RAND1;
                break;
          case START_RAND2:
                setTurnLeft(rand.nextInt(30)+40);
                turnCheck = new TurnCompleteCondition(this);
                moveState = MoveState.RAND2;
                break;
          case START_RAND3:
                setTurnRight(rand.nextInt(30)+40);
                turnCheck = new TurnCompleteCondition(this);
                moveState = MoveState.RAND3;
                break;
          case RAND1:
          case RAND2:
          case RAND3:
              // On completion the ordinal step moves to the next START state; after RAND3 this is
              // AVOID.
              if (turnCheck.test()){
                moveState = MoveState.values()[moveState.ordinal()+1];
                turnCheck=null;
              }
              break;
          case RAM:
        	  // Rams only when own energy exceeds 1.5 times the target's plus 20, so a target with
        	  // 40 energy needs more than 80. The robot drives toward the predicted point for the
        	  // scanned distance.
        	  if (target != null && target.energy*1.5+20<getEnergy()){
        		  setBodyColor(new Color(0x96,0x00,0x00));
        		  turnCheck = null;
        		  goTo(target.predBearingFromSelf,target.distance);
        	  }
        	  else if (turnCheck == null || turnCheck.test()){
          		setBodyColor(new Color(0x96,0x96,0x00));
          		if (isForward){
          			setAhead(LOTS);
          		}
          		else{
          			setBack(LOTS);
          		}
          		if (rand.nextBoolean()){
          			setTurnRight(rand.nextInt(45)+45);
          		}
          		else{
          			setTurnLeft(rand.nextInt(45)+45);
          		}
          		
                turnCheck = new TurnCompleteCondition(this);
             	  
        	  }
        	  break;
        	  
          case WALL:
        	// Resumes driving in the current direction once the pending turn has completed.
        	if (turnCheck != null && turnCheck.test()){
        		turnCheck = null;
        		
        		if (isForward){
        			setAhead(LOTS);
        		}
        		else{
        			setBack(LOTS);
        		}
        	}
          	break; 
        	  
          case AVOID:
        	  setBodyColor(new Color(0x00,0x96,0x96));
        	  // lastAvoided is refreshed only after more than 40 ticks, so repeated entries into
        	  // AVOID within that window share one start time.
        	  if (getTime() - lastAvoided > 40){
        		  lastAvoided = getTime();
        	  }
        	  
              // Skipping the outer two rows and columns keeps the chosen cell at least 72 pixels
              // from each edge. Ties keep the first cell found, which has the lowest row and then
              // the lowest column.
              double minScore = Double.MAX_VALUE; 
              for (int row = 2; row < scanfieldHeight-2; row++){
              	for (int col = 2; col < scanfieldWidth-2; col++){
              		if (scanfield[row][col]<minScore){
              			minScore = scanfield[row][col];
              			safeX = col;
              			safeY = row;
              		}
              	}
              }
              // Converts the cell index to its pixel centre: column 5 becomes 5*36+18 = 198.
              safeX *= 36;
              safeX += 18;
              safeY *= 36;
              safeY += 18;
              double bearing = ((getAsBearing(safeX,safeY)-getHeading()));
              System.out.println("Bearing:"+Double.toString(bearing));
              double dist = getDistance(safeX,safeY);
              // Skips the first ticks, when the grid may not yet reflect any scans.
              if (getTime() > 5){
            	  goTo(Utils.normalRelativeAngleDegrees(bearing),dist);
              }
        	  // Leaves AVOID for the random sequence on arriving within one cell, or 24 ticks
        	  // after lastAvoided.
        	  if (dist < 36 || getTime() - lastAvoided > 24){
        		  moveState = MoveState.START_RAND1;
        	  }
        	  break;
          }
          for (Bot bot : enemies.values()){
        	  bot.threatLevel *= alpha;
          }
          // Sends all queued set* commands and waits for the next tick. Event handlers such as
          // onScannedRobot run during this call.
          execute();
        }
    }

    /**
     * Leaves target unchanged when no record was seen within the last 10 ticks.
     */
    private void selectTarget(){
        double minScore = 999999999;
        System.out.println("Selecting Target");
        for (Bot bot : enemies.values()){
            if (getTime()-bot.age > 10) continue;  //if we havent seen the bot in a few ticks, dont target it

            // Lower score wins: near, weak, often hit by us, close to the gun and threatening.
            // The bearing term takes the size of the angle, so it lies in 0..0.5.
            double score = distWeight*bot.distance/distNorm
                         + energyWeight*bot.energy/energyNorm
                         + hitRateWeight*(1-bot.hitRate)
                         + bearingWeight*Math.abs(bot.predBearingFromGun)/bearingNorm
                         + threatWeight*(1-bot.threatLevel/threatNorm);
            // Distance 400 with a diagonal of 1000 gives 4, energy 100 gives 3.33, hit rate 0.5
            // gives 5, a 90 degree gun bearing gives 0.25 and zero threat gives 2, for a total of
            // 14.58.
            if (score < minScore) {
              minScore = score;
              target = bot;
            }
        }
        if (target != null){
          System.out.println("Selected Target:"+target.name);
          // Refreshes the chosen enemy's bearings, since its scan values may be from an earlier
          // tick.
          target.updateBearings();
        }
    }

    /**
     * Called for the target on each loop pass and from onScannedRobot; bot may be a non-target
     * enemy.
     */
    private void tryFire(Bot bot){
        if (bot != null){
            System.out.println("Targeting Degrees to lock:"+Double.toString(bot.predBearingFromGun));
            // An enemy unseen for more than 10 ticks stops being the target, and scanning falls
            // back to defaultScanState.
            if (getTime()-10 > bot.age){
                System.out.println("Target Lost");
                scanState = defaultScanState;
                if (bot == target){
                    target = null;
                }
            }else{
                setTurnGunRight(bot.predBearingFromGun);
                // Tolerance in degrees is 1/hitRate clamped to 1.5..20: rate 1.0 gives 1.5, rate
                // 0.25 gives 4 and rate 0.04 gives 20. The check uses the bearing from before this
                // tick's gun turn.
                if (Math.abs(bot.predBearingFromGun) < Math.max(Math.min(1.0/bot.hitRate,20.0),1.5)){
                    System.out.println("Target locked");
                    // Fires only with a cool gun and own energy above 1.5 times the power, so
                    // power 3 needs more than 4.5 energy.
                    if (getGunHeat() == 0 && getEnergy() > 1.5*bot.firePower){
                      if (target != bot){
                        System.out.println("Cheap Shot");
                      }
                      System.out.println("Firing Strength:"+Double.toString(bot.firePower));
                      setFire(bot.firePower);

                      // Counts the shot under the enemy aimed at. Hits are counted in onBulletHit
                      // under the robot actually struck.
                      HitRate rate = hitRate.get(bot.name);
                      if (rate != null){
                        rate.incShots();
                      }else{
                        rate = new HitRate();
                        rate.incShots();
                      }
                      hitRate.put(bot.name,rate);
                      

                      // Re-scores the targets after each shot, so the next shot may go to a
                      // different enemy.
                      selectTarget();
                    }
                }
            }
        }
    }

    /**
     * angle is relative to the body in -180..180. Beyond 90 either way, drive backward so the turn
     * stays small. 150 turns left 30 and backs up, -150 turns right 30 and backs up.
     */
    private void goTo(double angle, double distance){
        if (angle > 90.0){
          setTurnLeft(180.0-angle);
          setBack(distance);
          // isForward records the travel direction for reverse, onHitWall and onCustomEvent.
          isForward = false;
        }else if (angle < -90.0){
          setTurnRight(180.0+angle);
          setBack(distance);
          isForward = false;
        }else{
          setTurnRight(angle);
          setAhead(distance);
          isForward = true;
        }
    }

    // Overrides Robot's onScannedRobot(ScannedRobotEvent e) handler
    public void onScannedRobot(ScannedRobotEvent event) { 
        // Sentry robots are never recorded or fired at.
        if (event.isSentryRobot()) return;

        Bot bot = enemies.get(event.getName());
        if (bot == null) {
            bot = new Bot();
            bot.name = event.getName();
            // On the first sighting age -1 keeps the divisor at least 1, and the scanned
            // heading gives a turn rate of 0.
            bot.age = -1;
            bot.heading = event.getHeading();
        }
        //can't divide by 0 time 
        bot.yawRate = normalRelativeAngleDegrees(event.getHeading()-bot.heading)/(getTime()-bot.age);
        bot.distance = event.getDistance();
        bot.energy = event.getEnergy();
        bot.heading = event.getHeading();
        bot.velocity = event.getVelocity();
        bot.age = getTime();
        
        HitRate rate = hitRate.get(event.getName());
        // An unknown name counts as rate 1.0, the same as a new HitRate.
        bot.hitRate = (rate == null)?1:rate.getRate();

        // Robocode headings run clockwise from north, so x uses the sine and y the cosine of the
        // absolute bearing.
        double enemyAbsoluteBearing = getHeading() + event.getBearing();
        bot.bearingFromSelf = normalRelativeAngleDegrees(event.getBearing());
        bot.bearingFromGun = normalRelativeAngleDegrees(enemyAbsoluteBearing - getGunHeading());
        bot.bearingFromRadar = normalRelativeAngleDegrees(enemyAbsoluteBearing - getRadarHeading());

        bot.x = getX() + bot.distance*Math.sin(Math.toRadians(enemyAbsoluteBearing));
        bot.y = getY() + bot.distance*Math.cos(Math.toRadians(enemyAbsoluteBearing));

        // Power is 1 + 3*hitRate + (1 - distance/diagonal), capped at 3. Hit rate 0.2 at half the
        // diagonal gives 2.1, and any rate of 1.0 gives 3.
        bot.firePower = Math.min(3.0,1.0+(3.0*bot.hitRate+1.0*(1.0-bot.distance/distNorm)));

        //predict x,y
        System.out.println("YawRate:"+Double.toString(bot.yawRate));
        // Any nonzero turn rate uses the circular model, and a turn rate of exactly zero uses the
        // straight-line one.
        if (Math.abs(bot.yawRate) > 0){
          predCircularMotion(bot);
        }else{
          predLinearMotion(bot);
        }
        
        //don't predict outside battlefield
        if (bot.predX < 16) bot.predX = 16;
        if (bot.predX > getBattleFieldWidth()-16) bot.predX = getBattleFieldWidth()-16;
        if (bot.predY < 16) bot.predY = 16;
        if (bot.predY > getBattleFieldHeight()-16) bot.predY = getBattleFieldHeight()-16;

        bot.predBearingFromGun = normalRelativeAngleDegrees(getAsBearing(bot.predX,bot.predY)-getGunHeading());

        enemies.put(bot.name,bot);


        // Fires at the target, or, when no target is held, at any enemy within 2 degrees of the
        // gun.
        if (bot == target || (target == null && Math.abs(bot.predBearingFromGun) < 2.0)){
            tryFire(bot);
        }
    }

    /**
     * Radius is velocity divided by turn rate in radians per tick. Flight time is distance over
     * bullet speed (20 - 3*power, which is 11 for power 3), rounded to whole ticks. The point on
     * the arc is recomputed four times, each using the flight time to the previous point. The cos
     * and sin terms give the displacement along an arc that starts at the current heading, for
     * headings measured clockwise from north.
     */
    public void predCircularMotion(Bot bot){
            double bulletSpeed = 20-3*bot.firePower; 
            int time = (int)((bot.distance/(bulletSpeed))+0.5);
            double radius = (bot.velocity)/(Math.toRadians(bot.yawRate));
            System.out.println("radius:"+Double.toString(radius));
            for (int i=0;i<4;i++){
                double predAngle = normalRelativeAngleDegrees(bot.heading + bot.yawRate*(time));
                bot.predX = (bot.x+Math.cos(Math.toRadians(bot.heading))*(radius)-Math.cos(Math.toRadians(predAngle))*(radius));
                bot.predY = (bot.y +Math.sin(Math.toRadians(predAngle))*(radius)-Math.sin(Math.toRadians(bot.heading))*(radius));
                time = (int)((getDistance(bot.predX,bot.predY)/(bulletSpeed))+0.5);
            }
    }

    /**
     * Extrapolates in a straight line at the current velocity and heading. Flight time is refined
     * up to four times, until successive distances differ by at most 10 pixels. Distance 330 at
     * power 3 gives 30 ticks.
     */
    public void predLinearMotion(Bot bot){
        double velx = bot.velocity*(Math.sin(Math.toRadians(bot.heading)));
        double vely = bot.velocity*(Math.cos(Math.toRadians(bot.heading))); 
        double bulletSpeed = 20.0-3.0*bot.firePower;
        int time = (int)((bot.distance/bulletSpeed)+0.5);
        bot.predX = velx*time + bot.x;
        bot.predY = vely*time + bot.y;

        double lastDist = bot.distance;
        double currentDist = getDistance(bot.predX,bot.predY);
        int count = 0;
        while (count++ < 4 && Math.abs(currentDist-lastDist) > 10){
            time = (int)((currentDist/bulletSpeed)+0.5);
            bot.predX = velx*time + bot.x;
            bot.predY = vely*time + bot.y;
            lastDist = currentDist;
            currentDist = getDistance(bot.predX,bot.predY);
        }
    }

    /**
     * Drops the dead enemy, clears it as target, and leaves AVOID when fewer than 4 enemies
     * remain. With one enemy left, it switches to ram mode and single-sweep scanning.
     */
    public void onRobotDeath(RobotDeathEvent e){
        enemies.remove(e.getName());
        if (target != null && e.getName().equals(target.name)){
            target = null;
            scanState = defaultScanState;
        }
        if (moveState==MoveState.AVOID&&getOthers()<4){
        	moveState=MoveState.START_RAND1;
        }
        if (getOthers()<2){
        	moveState = MoveState.RAM;
        	defaultScanState = ScanState.START_FIELD;
            scanState = defaultScanState;
        	
        }
        
    }

    /**
     * A bearing within ±90 degrees means the wall is ahead. The robot reverses if it is travelling
     * toward the wall, and otherwise keeps driving in its current direction.
     */
    public void onHitWall(HitWallEvent e){
        //see onCustomEvent section
        double angle = e.getBearing();
        
        if (isForward){
        	if (angle<90&&angle>-90){
        		reverse();
        	}
        	else{
        		setAhead(LOTS);
        	}
        }
        else{
        	if (angle>90||angle<-90){
        		reverse();
        	}
        	else {
        		setBack(LOTS);
        	}
        }
        
    }

    /**
     * Reverses when the collision came from own movement, and records the other robot as a
     * stationary enemy close by.
     */
    public void onHitRobot(HitRobotEvent event){
        if (event.isMyFault()){
            reverse();
        }
        if (moveState == MoveState.AVOID){
        	moveState = MoveState.START_RAND1;
        }
        Bot bot = enemies.get(event.getName());
        if (bot == null){
            bot = new Bot();
            bot.name = event.getName();
        }
        // Places the enemy 30 pixels along the collision bearing, with power 3 and a predicted
        // point equal to that position.
        bot.distance = 30.0;
        bot.energy = event.getEnergy();
        bot.velocity = 0.0;
        bot.age = getTime();
        HitRate rate = hitRate.get(event.getName());
        bot.hitRate = (rate == null)?1:rate.getRate();
        bot.firePower = 3.0;
        // Adding 3 with threatNorm 6 lowers this robot's score term by 1, which decays by alpha
        // each tick.
        bot.threatLevel += 3.0;

        double enemyAbsoluteBearing = getHeading() + event.getBearing();
        bot.bearingFromGun = normalRelativeAngleDegrees(enemyAbsoluteBearing - getGunHeading());
        bot.bearingFromRadar = normalRelativeAngleDegrees(enemyAbsoluteBearing - getRadarHeading());

        bot.x = getX() + bot.distance*Math.sin(Math.toRadians(enemyAbsoluteBearing));
        bot.y = getY() + bot.distance*Math.cos(Math.toRadians(enemyAbsoluteBearing));

        bot.predX = bot.x;
        bot.predY = bot.y;

        if (bot.predX < 16) bot.predX = 16;
        if (bot.predX > getBattleFieldWidth()-16) bot.predX = getBattleFieldWidth()-16;
        if (bot.predY < 16) bot.predY = 16;
        if (bot.predY > getBattleFieldHeight()-16) bot.predY = getBattleFieldHeight()-16;

        bot.predBearingFromGun = bot.bearingFromGun;

        enemies.put(bot.name,bot);

    }

    public void onHitByBullet(HitByBulletEvent e){
        //check to see if it was one of our enemies
        Bot bot = enemies.get(e.getName());
        if (bot == null){
            return;
        }
        // Each hit taken lowers the attacker's score by about 0.33 (2 * 1/6) before decay.
        bot.threatLevel += 1;
    }

    /**
     * Counts the hit for the robot struck, which may not be the one aimed at.
     */
    public void onBulletHit(BulletHitEvent e){
        HitRate rate = hitRate.get(e.getName());
        if (rate != null){
            rate.incHits();
        }else{
            rate = new HitRate();
            rate.incHits();
        }
        hitRate.put(e.getName(),rate);
    }

    /**
     * The four conditions are handled alike. When travelling within 45 degrees of straight at the
     * wall, the robot reverses; when travelling toward it more obliquely, it turns 45 degrees
     * away; otherwise it does nothing.
     */
    public void onCustomEvent(CustomEvent e){
      double curAngle = getHeading();
      // curAngle is the direction of travel: heading 30 while backing travels toward 210.
      if (!isForward) curAngle= (curAngle+180)%360;

      if (e.getCondition().getName().equals("northwall")){
        if (curAngle > 315 || curAngle < 45.0){     //almost straight up
            reverse();
          }else if (curAngle > 45.0 && curAngle < 90.0){ //90 deg to right
            setTurnRight(45);
          }else if (curAngle < 315.0 && curAngle > 270.0){ //90 deg to left
            setTurnLeft(45);
          }
      }else if (e.getCondition().getName().equals("southwall")){
        if (curAngle > 135.0 && curAngle < 225.0){ //straight down
            reverse();
          }else if (curAngle < 135.0 && curAngle > 90.0){ //90 deg from right
            setTurnLeft(45);
          }else if (curAngle > 225.0 && curAngle < 270){  //90 deg to left
            setTurnRight(45);
          }
      }else if (e.getCondition().getName().equals("westwall")){
        if (curAngle > 225.0 && curAngle < 315.0){  //out west
            reverse();
          }else if (curAngle < 225.0 && curAngle > 180.0){ //south west
            setTurnLeft(45);
          }else if (curAngle > 315.0){          //north west
            setTurnRight(45);
          }
      }else if (e.getCondition().getName().equals("eastwall")){
        if (curAngle > 45.0 && curAngle < 135.0){ // going out east
            reverse();
          }else if (curAngle < 45.0){             //north east
            setTurnLeft(45);
          }else if (curAngle > 135.0 && curAngle < 180.0){  //south east
            setTurnRight(45);
          }
      }
    }

    /**
     * Draws in battlefield coordinates: the target and its predicted point in red, the AVOID
     * destination in green, and the four soft walls, with east and north in red and west and south
     * in green.
     */
    public void onPaint(Graphics2D g){
        if (target != null){

            g.setColor(new Color(0xff, 0x00, 0x00, 0x7f));
            g.fillOval((int)(target.x-10),(int)(target.y-10),20,20);
            g.drawLine((int)(target.x),(int)(target.y),(int)(target.predX),(int)(target.predY));
            g.fillOval((int)(target.predX-5),(int)(target.predY-5),10,10);
        }
        if (moveState == MoveState.AVOID){
            g.setColor(new Color(0x00, 0xff, 0x00, 0x7f));
            g.fillOval(safeX-10,safeY-10,20,20);
            g.drawLine((int)(getX()),(int)(getY()),safeX,safeY);
            
        }
        g.setColor(Color.RED);
        g.drawLine(eastWall,0,eastWall,(int)getBattleFieldHeight());
        g.setColor(Color.GREEN);
        g.drawLine(westWall,0,westWall,(int)getBattleFieldHeight());
        
        g.setColor(Color.RED);
        g.drawLine(0,northWall,(int)getBattleFieldWidth(),northWall);
        g.setColor(Color.GREEN);
        g.drawLine(0,southWall,(int)getBattleFieldWidth(),southWall);
        

    }

    /**
     * Keeps isForward in step with the new drive command.
     */
    public void reverse(){
        if (isForward){
          setBack(LOTS);
        }else{
          setAhead(LOTS);
        }
        isForward = !isForward;
    }

    /**
     * Returns the absolute bearing in degrees, 0..360 clockwise from north. Passing dx before dy
     * to atan2 makes north 0: a point due east gives 90.
     */
    public double getAsBearing(double x, double y){
        double bearing = Math.atan2(x-getX(),y-getY());
        if (bearing < 0) bearing = 2*Math.PI+bearing;
        return Math.toDegrees(bearing);
    }

    public double getDistance(double x, double y){
      double currentX = getX();
      double currentY = getY();
      return Math.sqrt(Math.pow(x-currentX,2)+Math.pow(y-currentY,2));
    }

    /**
     * Saves the static table so the next battle's first round can load it. The stream is closed in
     * finally whether or not the write succeeds, and a failed save only prints a message.
     */
    public void onBattleEnded(BattleEndedEvent e){
        try{
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new RobocodeFileOutputStream(getDataFile("hitRate.dat"))));
            try{
                output.writeObject(hitRate);
            }
            finally{
              output.close();
            }
        }
        catch(IOException ex){
            ex.printStackTrace();
            System.out.println("Could not save hitRate");
        }
    }
}
