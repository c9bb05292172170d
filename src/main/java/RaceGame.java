/*
 * Runs one race on a generated circuit: setState builds it in stages, update advances the
 * simulation each race tick, and render draws background, road, scenery, cars and HUD. Setup order
 * matters: case 10 creates the Track that generateLevel (20), initPlayer (30) and initEnemies (40)
 * read, and initEnemies places cars relative to playerCar. drawHud counts countdown down to 0, and
 * only then does update run barrier hits, car collisions, opponent moves and pickups, in that
 * order. Short effects and status texts go into the static spriteQueue through queueSprite and
 * queueStatusText and are drained by drawQueuedSprites. Progress lives in GameCanvas statics and
 * is written to and read from one RecordStore record by saveGame and loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance per race; the constructor only keeps GameCanvas.instance, and all race objects are
 * built later by setState.
 */
public final class RaceGame
{
    // Main game class: race state, course generation, opponents, HUD and saving.

    // class data
    //
    GameCanvas canvas;

    /**
     * Shared by every randomInt call, so course layout, pickup placement and enemy choices all
     * draw from this one generator.
     */
    public static Random random = new Random();
    public static byte unusedFlag = 0;
    public static final byte ZERO_BYTE = 0;

    /**
     * Built by setState(10). track[segment] holds the three coordinates updateEnemies measures
     * distances with, wrapIndex folds segment numbers back onto the circuit, and playerSeg is the
     * camera's segment, one behind playerCar.segment after drawWorld.
     */
    Track world;
    /**
     * Scenery sprites from generateLevel; handleBarrierHits compares their trackIndex with the
     * player's segment and their offset (1 on the road, 140 or -140 at a side) with the sign of
     * the player's lateral.
     */
    TrackSprite obstacles[];
    /**
     * Multi-part models from generateLevel; originX is the first segment and originY the side, and
     * each template part adds its own segment offset to originX.
     */
    Model hazards[];
    /**
     * Pickups placed beside the road by generateLevel; in this class they are only projected and
     * drawn, with no touch test.
     */
    Pickup bonusItems[];

    /**
     * Ten slots used as five pairs: slot i is the one touched and recycled, and slot i + 5 copies
     * its segment and lateral. The height of slot i encodes the cycle: 10 collectible, 40 just
     * taken, 80 waiting to reappear.
     */
    Pickup nitroPickups[] = new Pickup[10];
    /**
     * Same pairing and height cycle as nitroPickups, but touching one adds 100 money instead of
     * refuelling.
     */
    Pickup moneyPickups[] = new Pickup[10];

    Pickup extraCar;
    /**
     * The player's car is an Opponent like the rivals, so both share projection, drawing and the
     * segment and lateral coordinates compared in the collision tests.
     */
    Opponent playerCar;
    /**
     * Index 0 is the rival whose rank feeds playerCar.rank, 1 and 2 are traffic kept near the
     * player, and 3 (type 6) only chases while GameCanvas.wantedLevel is above 0; wrecking car 3
     * shows message 3 instead of 2.
     */
    Opponent enemyCars[] = new Opponent[4];

    /**
     * Static, so it keeps its value across instances. drawHud lowers it by one every 4th
     * GameCanvas.tick, so 11 lasts 44 ticks, and update, updateEnemies and handleKey all wait for
     * 0.
     */
    static int countdown = 11;
    /**
     * Read by drawResults, which takes the last index holding 5 as the final rank; nothing in this
     * class writes it.
     */
    static int rankFlags[] = {
        0, 0, 0, 0, 0, 0
    };

    byte tuning[][] = {
        {
            0, 0, 12, 14
        }, {
            12, 0, 14, 17
        }, {
            26, 0, 16, 20
        }
    };
    byte tuningB[][] = {
        {
            55, 0, 19, 34
        }, {
            0, 27, 25, 33
        }, {
            66, 56, 21, 31
        }
    };

    byte lanes[] = {
            0, 1, 2, 1
      };
      byte offsetsX[] = {
            10, - 30, - 11, 20
      };
      byte offsetsY[] = {
            - 15, - 8, 0, - 8
      };
      byte bodyOffsets[] = {
            - 2, 3, 3, 3
      };
      byte tilt = 0;

      /**
       * Ticks of refuelling left; updateTraffic spends one per tick to add one fuel, stopping at
       * 98.
       */
      int bonusTimer = 0;
      int lastSelected = -1;
      int spawnDelay = 0;
      int tickCount = 0;

      public static byte soundEnabled = 0;
      /**
       * Queue entries whose slot 6 equals this value are animated sprites; queueStatusText writes
       * 0 there, so text entries take the other branch of drawQueuedSprites.
       */
      public static byte layerId = 1;
      public static byte levelNumber = 0;
      /**
       * Holds int[8] entries. Sprite entries are x, y, frame counter, animation set, mirror,
       * delay, layer, depth; text entries are x, y, message, color, ticks left, depth, 0, 0.
       */
      public static Vector spriteQueue = new Vector();
      /**
       * Indexed by the message slot of a text entry: 0 to 4 match messageTimers, 5 is shown for a
       * nitro pickup and 6 for a money pickup.
       */
      static String messages[] = {
            "高速", "被捕", "撞毁对手", "撞毁警车", "被撞毁", "获得氮气", "获得￥100",
      };

      // timers of the status messages
      int messageTimers[] = new int[5];

      // key state
      public static boolean steerLeft = false, steerRight = false;
      /**
       * Ticks of boost left; handleKey sets 30 only when it is 0 and fuel is positive, and update
       * spends one per tick along with one fuel.
       */
      public static int boostTime = 0;

      /**
       * Set by drawBackground from the track heading; lastScroll keeps the previous frame's value
       * so the jump at a heading wrap can be detected.
       */
      int scrollTarget;
      int backgroundOffset;

      /**
       * cameraY is the horizon line drawBackground paints the far strip and the ground band
       * against.
       */
      int cameraY = 0, lapCount = 0;
      int hudBarHeight = 5;
      int trackIndex = 0, lastScroll = 0;
      /**
       * Added to scrollTarget to give backgroundOffset; starting at 5000 keeps the sum positive
       * while drawBackground shifts it by 72 at each heading wrap.
       */
      int scrollVelocity = 5000;

      /**
       * Indexed [stage][kind][choice]: kind 0 pickups, 1 roadside sprites, 2 on-road sprites, 3
       * roadside models, 4 on-road models. An empty list means that kind is never built on that
       * stage; generateLevel picks one choice from a non-empty list.
       */
      static int spawnTable[][][] = {
        { { 6 }, { }, { }, { 2 }, { } },
        { { 5 }, { }, { }, { }, { 1 } },
        { { 3 }, { }, { }, { }, { 3 } },
        { { 7 }, { }, { }, { }, { 3 } },
        { { 8 }, { }, { }, { }, { 1 } }
      };

      /**
       * Results screen clock: drawResults raises it every other GameCanvas.tick and leaves the
       * screen after 50.
       */
      int elapsedTicks = 0;

      // text scroll position
      int textScrollPos = 0;

      // save storage
      static RecordStore recordStore;


/**
 * The track, cars and pickups stay null until setState has run stages 10 to 50.
 */
public RaceGame()
{
	this.canvas = GameCanvas.instance;
}

/**
 * Called once per tick. During the countdown it only lines the player and camera up with the
 * track; afterwards it advances timers and steering, then runs barrier hits, car collisions,
 * opponent moves and pickups in that order, each seeing the previous step's changes to lateral and
 * speed.
 */
public void update()
{
	// Boost drains one fuel per tick and pins speed at maxSpeed + 2 + maxSpeed / 3, e.g. 9 +
	// 2 + 3 = 14.
	if (boostTime > 0)
	{
		// fuel can fall below 0 while boost outlasts it, so it is clamped; the boost itself keeps
		// running until boostTime ends.
		boostTime --;
		playerCar.fuel --;
		if (playerCar.fuel < 0) playerCar.fuel = 0;
		playerCar.speed = (byte) (playerCar.maxSpeed + 2 + playerCar.maxSpeed / 3);
	}

	// Runs after the boost step, so while stateTimer is positive the car stands still even with
	// boost active.
	if (playerCar.stateTimer > 0)
	{
		playerCar.speed = 0;
	}

	// Leaving state 1 once its timer is used up also clears the wanted level, which stops
	// enemyCars[3] chasing.
	if (playerCar.state == 1 && playerCar.stateTimer == 0)
	{
		playerCar.state = 0;
		GameCanvas.wantedLevel = 0;
	}

	if (countdown == 0)
	{
            // Each of the five timers falls by one per race tick; drawHud queues a message when
            // its timer reads 9, one step after being set to 10.
            for (int i=0; i<messageTimers.length; i++)
                if (messageTimers[i] > 0)
                    messageTimers[i] --;

            // drawHud splits this as raceTime / 6000, (raceTime / 100) % 60 and raceTime % 100, so
            // the first field goes up once every 1200 race ticks.
            playerCar.raceTime += 5;

            // steerHeading takes the player's heading and turns the world; the player's lateral is
            // then read back from cameraLateral with its sign flipped, keeping the two mirrored.
            world.steerHeading(playerCar.heading);
            playerCar.lateral = - world.cameraLateral;
            playerCar.heading = world.steeredHeading;

            // Collision detection against road blocks
            handleBarrierHits();

            // Collision detection against other cars
            handleCarCollisions();

            // update other cars
            updateEnemies();

            // update extra cars
            updateTraffic();

            // The speed message only starts while no other message is showing; the check repeats
            // each tick, so it restarts as soon as all timers are 0 and the car is still over
            // maxSpeed.
            if (playerCar.speed > playerCar.maxSpeed
                  && (messageTimers[0] + messageTimers[1] + messageTimers[2] + messageTimers[3] + messageTimers[4] == 0))
                  messageTimers[0] = 10;
            return;
	}
	else
	{
		// During the countdown the car faces straight along the track and the camera follows its
		// lateral; no collisions or pickups are run yet.
		playerCar.heading = world.heading;
		world.steeredHeading = world.heading;
		world.cameraLateral = -playerCar.lateral;
	}
}

/**
 * Tests each enemy not in state 1 against the player by segment and lateral difference. Within 3
 * segments and 29 lateral units the cars trade damage and are pushed apart sideways; at 4 or 5
 * segments they swap speeds. Each contact queues animation set 0 at the player's screen position.
 * Example: enemy at segment 103 and lateral 20, player at 100 and 0, gives differences 3 and 20,
 * so the side-impact branch runs with the enemy on the right.
 */
public void handleCarCollisions()
{
	// Crash
	for (int i=0; i<enemyCars.length; i++)
	{
		if (enemyCars[i].state == 1)
		{
			continue;
		}

            int yOffset = 0;
            int xOffset = 0;
            boolean flipped = false;
            int depth = 0;

            if (enemyCars[i].segment - playerCar.segment < 6 && enemyCars[i].segment - playerCar.segment > - 6)
            {
                if (enemyCars[i].lateral - playerCar.lateral < 30 && enemyCars[i].lateral - playerCar.lateral > - 30)
                {
                    // The inner test splits the ±5 window: ±3 is a side-by-side hit, 4 or 5 ahead
                    // or behind is a nose-to-tail bump.
                    if (enemyCars[i].segment - playerCar.segment < 4 && enemyCars[i].segment - playerCar.segment > - 4)
                    {
                        // The enemy is pulled onto the player's segment and speed and both
                        // headings are reset to the track, so the push below acts purely sideways.
                        enemyCars[i].speed = playerCar.speed;
                        enemyCars[i].segment = playerCar.segment;

                                      depth = 5002 - playerCar.segment;
                        playerCar.heading = world.heading;
                        enemyCars[i].heading = world.heading;

                        // Enemy to the right: it moves right by 40 + 20 * upgrade slot 6 and the
                        // player left by 40 - 20 * slot 6. With slot 6 at 1 that is +60 and -20;
                        // at 2 the player does not move.
                        if (enemyCars[i].lateral - playerCar.lateral > 0)
                        {
                            xOffset = - 10;
                            flipped = true;
                            enemyCars[i].lateral += (40 + GameCanvas.upgradeLevels[GameCanvas.chosenCar][6] * 20);
                            playerCar.lateral -= (40 - GameCanvas.upgradeLevels[GameCanvas.chosenCar][6] * 20);
                            // cameraLateral is kept equal to -playerCar.lateral after every lateral
                            // change, as update does during the countdown.
                            world.cameraLateral = - playerCar.lateral;
                            // stunTimer gets opposite signs for the two cars, and the mirrored
                            // branch below swaps them.
                            playerCar.stunTimer = - 8;
                            enemyCars[i].stunTimer = 8;
                            enemyCars[i].health -= 5;
                            // Each hit costs the enemy 5 health and the player 5 minus upgrade
                            // slot 3, so slot 3 at 5 means the player takes no damage.
                            playerCar.health -= 5 - GameCanvas.upgradeLevels[GameCanvas.chosenCar][3];

                            // health starts at 98 and loses 5 per hit, so the 20th hit takes it to
                            // -2 and wrecks the car; exactly 0 does not.
                            if (enemyCars[i].health < 0)
                            {
                                GameCanvas.wantedLevel ++;
                                // wantedLevel is capped at 3, the number of icons drawHud draws for
                                // it.
                                if (GameCanvas.wantedLevel > 3) GameCanvas.wantedLevel = 3;
                                // Below 58 the 40-unit reward cannot pass 97, and from 58 up fuel
                                // is set to 98, so fuel stays within 98.
                                if (playerCar.fuel < 58) playerCar.fuel += 40; else playerCar.fuel = 98;    // collect nitrous

                                enemyCars[i].setState(1, 10);
                                enemyCars[i].health = 0;

                                // crash message
                                if ((messageTimers[0] + messageTimers[1] + messageTimers[2] + messageTimers[3] + messageTimers[4] == 0))
                                {
                                    // wreckBonus and the message only count while no other message
                                    // is showing, so a wreck during another message earns no 100.
                                    if (i == 3)
                                        messageTimers[3] = 10;
                                    else
                                        messageTimers[2] = 10;
                                    GameCanvas.wreckBonus += 100;
                                }
                            }

                            if (playerCar.health < 0)
                            {
                                // A wrecked player is held in state 1 for 30, charged 200 into
                                // crashPenalty, and has health and fuel refilled to 98.
                                playerCar.setState(1, 30);
                                GameCanvas.crashPenalty += 200;

                                playerCar.health = 98;
                                playerCar.fuel = 98;
                                messageTimers[4] = 10;
                            }
                        }

                        else
                        {
                            // Enemy left of the player or level with it: the same damage and wreck
                            // rules as above, and then the push is mirrored.
                            enemyCars[i].health -= 5;
                            playerCar.health -= 5 - GameCanvas.upgradeLevels[GameCanvas.chosenCar][3];
                            if (enemyCars[i].health < 0)
                            {
                                GameCanvas.wantedLevel ++;
                                if (GameCanvas.wantedLevel > 3) GameCanvas.wantedLevel = 3;
                                if (playerCar.fuel < 58) playerCar.fuel += 40; else playerCar.fuel = 98;    // collect nitrous
                                enemyCars[i].setState(1, 10);
                                enemyCars[i].health = 0;

                                // crash message
                                if ((messageTimers[0] + messageTimers[1] + messageTimers[2] + messageTimers[3] + messageTimers[4] == 0))
                                {
                                    if (i == 3)
                                        messageTimers[3] = 10;
                                    else
                                        messageTimers[2] = 10;
                                    GameCanvas.wreckBonus += 100;
                                }
                            }
                            if (playerCar.health < 0)
                            {
                                playerCar.setState(1, 30);
                                playerCar.health = 98;
                                playerCar.fuel = 98;
                                GameCanvas.crashPenalty += 200;
                                GameCanvas.wantedLevel = 0;
                                messageTimers[4] = 10;
                            }
                            // The sprite sits 60 to the left here instead of 10, and the pushes
                            // reverse: enemy left, player right by 40 - 20 * slot 6.
                            xOffset = - 60;
                            enemyCars[i].lateral -= (40 + GameCanvas.upgradeLevels[GameCanvas.chosenCar][6] * 20);
                            playerCar.lateral += (40 - GameCanvas.upgradeLevels[GameCanvas.chosenCar][6] * 20);
                            world.cameraLateral = - playerCar.lateral;
                            playerCar.stunTimer = 8;
                            enemyCars[i].stunTimer = - 8;
                        }
                    }

                    else if (enemyCars[i].segment - playerCar.segment > 0)
                    {
                        // Enemy 4 or 5 segments ahead: the speeds are exchanged, so a player
                        // catching up takes the enemy's speed and hands over its own.
                        yOffset = - 10;
                        xOffset = - 30;

                                      depth = 4000 - playerCar.segment;

                        byte bTmp = playerCar.speed;
                        playerCar.speed = enemyCars[i].speed;
                        enemyCars[i].speed = bTmp;
                    }
                    else
                    {
                        // Enemy 4 or 5 segments behind: the same speed exchange, with the sprite
                        // drawn 30 left and depth 5002 instead of 4000.
                        xOffset = - 30;

                                      depth = 5002 - playerCar.segment;

                        byte bTmp = playerCar.speed;
                        playerCar.speed = enemyCars[i].speed;
                        enemyCars[i].speed = bTmp;
                    }

                              // The third argument selects animation set 0 (image 46) in
                              // drawQueuedSprites and flipped selects its mirrored offsets.
                              queueSprite(playerCar.screenX + xOffset, playerCar.screenY + yOffset, 0, flipped?1:0, 0, RaceGame.layerId, depth);
                }
            }
	}
}

/**
 * Only runs when the player is more than 105 from the road centre. A scenery sprite on the
 * player's segment hits when it sits on the road (offset 1) or on the player's side; each hit
 * queues a sprite, pulls the car 2/5 of the way toward the centre and halves speed. Model parts
 * work the same way with a 4/5 pull and a third of the speed. Example: lateral 120 hitting a
 * sprite becomes 72, and speed 9 becomes 4.
 */
public void handleBarrierHits()
{
	// only check collisions when far from the road centre
	if (playerCar.lateral > 105 || playerCar.lateral < - 105)
	{
		// Every matching obstacle on the segment applies its own hit, so two on the same side
		// compound the slowdown within one tick.
		for (int i=0; i<obstacles.length; i++)
		{
			if (playerCar.segment == obstacles[i].trackIndex)
			{
				if (obstacles[i].offset == 1 || playerCar.lateral * obstacles[i].offset > 0)
			    {
				    queueSprite(playerCar.screenX + (playerCar.lateral>0?0:-20), playerCar.screenY, 0, playerCar.lateral>0?0:1, 0, RaceGame.layerId,5002-playerCar.segment);
				    playerCar.lateral = playerCar.lateral * 3 / 5;
                                world.cameraLateral = - playerCar.lateral;
				    playerCar.speed /= 2;
			    }
			}
		}

		for (int i=0; i<hazards.length; i++)
		{
			// TEMPLATES[type][0][0] is the part count and TEMPLATES[type][1 + j][0] each part's
			// segment offset from originX, so a model is hit segment by segment along its length.
			for (int j=0; j<Model.TEMPLATES[hazards[i].type][0][0]; j++)
			{
				// An originY of 1, used for on-road models, only matches a positive lateral in
				// this product test.
				if (playerCar.segment == hazards[i].originX + Model.TEMPLATES[hazards[i].type][1+j][0]
					&& playerCar.lateral * hazards[i].originY > 0)
				{
					queueSprite(playerCar.screenX + (playerCar.lateral>0?0:-20), playerCar.screenY, 0, playerCar.lateral>0?0:1, 0, RaceGame.layerId,5002-playerCar.segment);
					// Example: lateral -110 becomes -88 and speed 9 becomes 3.
					playerCar.lateral = playerCar.lateral * 4 / 5;
                        	world.cameraLateral = - playerCar.lateral;
					playerCar.speed /= 3;
				}
			}
		}
	}
}

/**
 * Has no body; drawWorld calls it first in each frame.
 */
public void updateBackground() {}

/**
 * Runs the nitro and money pickup cycles and the refuel timer each race tick. For each of the five
 * leading slots: one more than 200 segments from the player is moved ahead; a touched pickup goes
 * from height 10 to 40, next tick to 80 on the segment just past the player, and the tick after
 * that back to 10 some 40 to 80 segments ahead. Slot i + 5 copies segment and lateral whenever
 * slot i is respawned.
 */
public void updateTraffic()
{
	// update bonus timers
	if (bonusTimer > 0)
	{
		bonusTimer --;
		playerCar.fuel ++;
		if (playerCar.fuel > 98)
			playerCar.fuel = 98;
	}

	// nitro pickups
	for (int i=0; i<nitroPickups.length/2; i++)
	{
		if (Math.abs(playerCar.segment-nitroPickups[i].segment)>200)
		{
			// randomInt(40) returns 0 to 40, so the new spot is 40 to 80 segments ahead; 70 -
			// randomInt(140) gives a lateral from -70 to 70.
			nitroPickups[i].segment = world.wrapIndex(playerCar.segment + 40 + randomInt(40));
			nitroPickups[i+5].segment = nitroPickups[i].segment;
			nitroPickups[i].lateral = 70-randomInt(140);
			nitroPickups[i+5].lateral = nitroPickups[i].lateral;
		}

		if (nitroPickups[i].height == 80)
		{
			nitroPickups[i].height = 10;
			nitroPickups[i].lateral = 70-randomInt(140);
			nitroPickups[i+5].lateral = nitroPickups[i].lateral;
			nitroPickups[i].segment = world.wrapIndex(playerCar.segment + 40 + randomInt(40));
			nitroPickups[i+5].segment = nitroPickups[i].segment;
		}

		if (nitroPickups[i].height == 40)
		{
			nitroPickups[i].segment = world.wrapIndex(playerCar.segment + 1);
			nitroPickups[i].height = 80;
		}

		// touch detection
		if (playerCar.segment-nitroPickups[i].segment > -3 && playerCar.segment-nitroPickups[i].segment < 3
			&& (playerCar.lateral - nitroPickups[i].lateral) > -20 && (playerCar.lateral - nitroPickups[i].lateral) < 20)
		{
			// A touch means within 2 segments and 19 lateral units, and only height 10 counts; the
			// other heights mark a pickup already taken and waiting to move.
			if (nitroPickups[i].height == 10)
			{
				// Each nitro pickup queues 20 ticks of refuelling at 1 per tick, so at most +20
				// fuel, still capped at 98.
				bonusTimer += 20;
				nitroPickups[i].height = 40;
				queueStatusText(80, 55, 5, 0xffffff, 4, 6003);
			}
		}
	}

	// money pickups
	for (int i=0; i<moneyPickups.length/2; i++)
	{
		if (Math.abs(playerCar.segment-moneyPickups[i].segment)>200)
		{
			// Money pickups are recycled 30 to 70 segments ahead, respawned ones 40 to 80.
			moneyPickups[i].segment = world.wrapIndex(playerCar.segment + 30 + randomInt(40));
			moneyPickups[i+5].segment = moneyPickups[i].segment;
			moneyPickups[i].lateral = 70-randomInt(140);
			moneyPickups[i+5].lateral = moneyPickups[i].lateral;
		}

		if (moneyPickups[i].height == 80)
		{
			moneyPickups[i].height = 10;
			moneyPickups[i].segment = world.wrapIndex(playerCar.segment + 40 + randomInt(40));
			moneyPickups[i+5].segment = moneyPickups[i].segment;
			moneyPickups[i].lateral = 70-randomInt(140);
			moneyPickups[i+5].lateral = moneyPickups[i].lateral;
		}

		if (moneyPickups[i].height == 40)
		{
			moneyPickups[i].segment = world.wrapIndex(playerCar.segment + 1);
			moneyPickups[i].height = 80;
		}

		// touch detection
		if (playerCar.segment-moneyPickups[i].segment > -3 && playerCar.segment-moneyPickups[i].segment < 3
			&& (playerCar.lateral - moneyPickups[i].lateral) > -20 && (playerCar.lateral-moneyPickups[i].lateral) < 20)
		{
			if (moneyPickups[i].height == 10)
			{
				// Each money pickup adds 100 directly to GameCanvas.money and shows message 6 at x
				// 160.
				GameCanvas.money += 100;
				queueStatusText(160, 55, 6, 0xffffff, 4, 6003);
				moneyPickups[i].height = 40;
			}
		}
	}
}

/**
 * Moves every enemy one step along the track per race tick and applies its behaviour. A car in
 * state 1 with its timer at 0 is respawned; any other car is walked forward by about its speed in
 * track distance, after which the last car runs the chase rules, cars 1 and 2 the traffic rules on
 * every 40th tick, and car 0 the rival rules that also set playerCar.rank.
 */
public void updateEnemies()
{
	// Repeats update's countdown check, so this does nothing before the start however it is
	// reached.
	if (countdown > 0)
		return;

	for (int i=0; i<enemyCars.length; i++)
	{
		if (enemyCars[i].state == 1 && enemyCars[i].stateTimer == 0)
		{
			// Respawn after the wreck timer ends. Cars 1 and up come back 20 segments behind at
			// full health. Car 0 comes back 50 ahead only while its rank is above 1, and hands
			// that value to playerCar.rank before lowering it.
			if (i > 0)
			{
				enemyCars[i].state = 0;
				enemyCars[i].health = 98;
				enemyCars[i].lapCount = playerCar.lapCount;
				enemyCars[i].segment = world.wrapIndex(playerCar.segment - 20);
			}
			else
                            if (enemyCars[0].rank > 1)
                            {
                                playerCar.rank = enemyCars[0].rank;
                                enemyCars[0].rank --;
                                enemyCars[0].state = 0;
                                enemyCars[0].health = 98;
                                enemyCars[0].lapCount = playerCar.lapCount;
                                enemyCars[0].segment = world.wrapIndex(playerCar.segment + 50);
                                // Near the end of the lap, +50 passes the end of the track, so
                                // lapCount is raised to keep the lap-adjusted distance at 50.
                                // Example: length 1000 and player at 970 on lap 2 puts the car on
                                // lap 3.
                                if (playerCar.segment > world.track.length - 50) enemyCars[0].lapCount ++;
                                // randomInt(1) is 0 or 1, so the returning rival uses the stage's
                                // car type or the next one.
                                enemyCars[0].type = (byte) (GameCanvas.selectedStage + randomInt(1));
                            }
		}
		else
		{
			// advance along the track until the travelled distance reaches the car's speed
			for (int k=enemyCars[i].segment; ; )
			{
				// Walks forward from the car's segment until a track point lies at least
				// speed away in 3D, compared squared to avoid a root. With speed 0 the
				// starting segment itself qualifies and the car stays put. The loop only ends once
				// such a point exists, so speed must stay below the largest distance
				// reachable along the track.
				if ( (world.track[enemyCars[i].segment][1] - world.track[k][1]) * (world.track[enemyCars[i].segment][1] - world.track[k][1]) +
					(world.track[enemyCars[i].segment][0] - world.track[k][0]) * (world.track[enemyCars[i].segment][0] - world.track[k][0]) +
					(world.track[enemyCars[i].segment][2] - world.track[k][2]) * (world.track[enemyCars[i].segment][2] - world.track[k][2]) >=
						enemyCars[i].speed * enemyCars[i].speed)
				{
					// The car now sits on k; a lateral beyond ±100 is eased back by 10 per step,
					// so 130 becomes 120.
					enemyCars[i].segment = k;

					if (enemyCars[i].lateral > 100) enemyCars[i].lateral -= 10;
					if (enemyCars[i].lateral < -100) enemyCars[i].lateral += 10;

					// dis is the enemy's lead in segments across laps. Example: track length 1000,
					// enemy on lap 2 at segment 10, player on lap 1 at 990 gives 1000 + 10 - 990 =
					// 20, so the enemy is 20 ahead.
					int dis = (enemyCars[i].lapCount - playerCar.lapCount) * world.track.length + enemyCars[i].segment - playerCar.segment;
                                        if (i == enemyCars.length - 1)
                                        {
                                            // The last car only chases while wantedLevel is above
                                            // 0. Beyond 30 segments it is moved 20 behind, and
                                            // over 10 ahead it stops. From 2 to 10 ahead it
                                            // matches the player's speed; near or behind it runs
                                            // at double speed and steers relative to the player.
                                            if (GameCanvas.wantedLevel > 0)
                                            {
                                                if (world.absInt(dis) > 30)
                                                {
						                enemyCars[i].lapCount = playerCar.lapCount;
                                                        enemyCars[i].segment = world.wrapIndex(playerCar.segment - 20);
                                                }
                                                // By dis: over 10 ahead it stops, 2 to 10 matches
                                                // speed, -2 to 1 and -5 or less double speed; -3 and
                                                // -4 match no branch and keep the previous speed and
                                                // lateral.
                                                if (dis > 10) enemyCars[i].speed = 0;
                                                else if (dis > 1)
                                                {
                                                    enemyCars[i].speed = playerCar.speed;
                                                    enemyCars[i].lateral     += enemyCars[i].lateral > playerCar.lateral? -5: 5;
                                                }
                                                else if (dis > -3)
                                                {
                                                    enemyCars[i].speed = (byte) (playerCar.speed * 2);
                                                    enemyCars[i].lateral     += enemyCars[i].lateral > playerCar.lateral? -5: 5;
                                                }
                                                else if (dis < -4)
                                                {
                                                    enemyCars[i].speed = (byte) (playerCar.speed * 2);
                                                    enemyCars[i].lateral     += enemyCars[i].lateral > playerCar.lateral? 5: -5;
                                                }
                                            }
                                            // The chaser moves one track step per call and skips
                                            // the rank and speed logic below.
                                            break;
					}

					// Only enemyCars[0] gets past this point. Cars 1 and 2 break out below and the
					// last car broke out above, so the speed easing, retirement and
					// playerCar.rank updates that follow apply to the first car alone.
					if (i > 0)
                                        {
                                            // Traffic only adjusts on every 40th GameCanvas.tick
                                            // and otherwise keeps its speed. Over 40 ahead it is
                                            // moved 20 behind the player; far behind (beyond -24
                                            // for car 1, -28 for car 2) it gets twice the player's
                                            // maxSpeed.
                                            if (GameCanvas.tick % 40 == 0)
                                            {
                                                if (dis > 40)
                                                {
						    enemyCars[i].segment = world.wrapIndex(playerCar.segment - 20);
                                                }
                                                else if (dis < -20 - i*4)
                                                {
                                                    enemyCars[i].speed = (byte) (playerCar.maxSpeed * 2);
                                                }

                                                // Lateral rules: more than 3 ahead it drifts toward
                                                // the player, from -2 to 3 it doubles the player's
                                                // speed and drifts away, and at -5 or less it
                                                // doubles speed and jumps to the opposite side at
                                                // ±70.
                                                if (dis > 3)
                                                {
                                                        enemyCars[i].lateral     += enemyCars[i].lateral > playerCar.lateral? -5: 5;
                                                }
                                                else if (dis > -3)
                                                {
                                                        enemyCars[i].speed = (byte) (playerCar.speed * 2);
                                                        enemyCars[i].lateral     += enemyCars[i].lateral > playerCar.lateral? 5: -5;
                                                }
                                                else if (dis < -4)
                                                {
                                                    enemyCars[i].speed = (byte) (playerCar.speed * 2);
                                                    enemyCars[i].lateral     = playerCar.lateral > 0? -70: 70;
                                            }
                                            }
                                            break;
					}

					// Car 0's speed moves one step toward maxSpeed each tick, so at maxSpeed it
					// alternates between maxSpeed and maxSpeed - 1.
					if (enemyCars[i].speed < enemyCars[i].maxSpeed)
						enemyCars[i].speed ++;
					else
						enemyCars[i].speed --;

					// Once past segment 10, falling more than 20 behind puts car 0 into state 1
					// with a zero timer, so on the next call the respawn branch moves it 50 ahead
					// with rank lowered by one and hands its old rank to the player. Example: a
					// rival ranked 5 left behind gives the player rank 5 and a new rival ranked 4.
					if (dis < -20 && enemyCars[i].segment > 10)
					{
						enemyCars[i].setState(1, 0);
					}

					// playerCar.rank takes the enemy's value while the enemy is behind, and one
					// more when it is level or ahead.
					if (dis < 0)
					{
						playerCar.rank = enemyCars[i].rank;
					}
					else
					{
						playerCar.rank = enemyCars[i].rank + 1;
					}

					// Over 4 ahead it drifts 2 toward the player, otherwise 2 away, so a car
					// alongside steers clear.
					if (dis > 4)
						enemyCars[i].lateral += enemyCars[i].lateral > playerCar.lateral? -2: 2;
					else
						enemyCars[i].lateral += enemyCars[i].lateral > playerCar.lateral? 2: -2;

                    // At 3 or 4 ahead it is held to the player's maxSpeed, overriding this tick's
                    // easing step above.
                    if (dis < 5 && dis > 2)
						enemyCars[i].speed = playerCar.maxSpeed;

					break;
				}

				// wrapIndex keeps k on the circuit, so the search continues across the lap
				// boundary.
				k = world.wrapIndex(k + 1);
			}
		}
	}
}

/**
 * Called each frame with the queue shared by all instances. Sprite entries (layer equal to
 * layerId) wait out their delay, then enqueue one animation frame per call and are removed after
 * the last frame; text entries enqueue their message while ticks remain and are then removed.
 * After a removal i is stepped back so the entry that slid into that index is not skipped.
 */
public static void drawQueuedSprites(Graphics g)
{
      for (int i=0; i<spriteQueue.size(); i++)
      {
            int[] drawInfo = (int[]) spriteQueue.elementAt(i);
            if (drawInfo[6] == RaceGame.layerId)
            {
                  // drawInfo[5] is a delay: 2 means two calls pass before the first frame is
                  // drawn.
                  if (drawInfo[5] <= 0)
                  {
                        int imageIndex = -1;

                        // part rectangles, parts of each frame and per-frame shifts
                        byte[] animIndices = null;
                        short[][] partRects = null;
                        short[][] partTable = null;
                        byte[] verticalShift = null;
                        byte[] leftShift = null;
                        byte[] rightShift = null;

                        // drawInfo[3] picks the animation set. partRects are source rectangles in
                        // the image, each partTable row holds five values per part (rectangle, x
                        // offset, y offset, mirrored x offset, flag choosing the mirrored offset),
                        // animIndices maps frame number to row, and the shift arrays move the
                        // entry per frame. Only sets 0 to 3 are defined.
                        switch (drawInfo[3])
                        {
                        case 0:
                              partRects = new short[][] { {0, 0, 43, 40}, {43, 0, 53, 43}, {0, 44, 64, 22} };
                              partTable = new short[][] { {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0} };
                              animIndices = new byte[] { 0, 1, 2, 1 };
                              verticalShift = new byte[] { 0, 0, 0, 0 };
                              leftShift = new byte[] { 0, 2, 0, 2 };
                              rightShift = new byte[] { 0, 0, 0, 0 };
                              imageIndex = 46;
                        break;

                        case 1:
                              partRects = new short[][] { {0, 0, 10, 19}, {10, 0, 10, 19} };
                              partTable = new short[][] { {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0} };
                              animIndices = new byte[] { 0, 1 };
                              verticalShift = new byte[] { 0, 0 };
                              leftShift = new byte[] { 0, 0 };
                              rightShift = new byte[] { 0, 0 };
                              imageIndex = 41;
                        break;

                        case 2:
                              partRects = new short[][] { {0, 0, 43, 14}, {0, 16, 51, 25}, {0, 43, 49, 14}, {60, 0, 31, 22},
                                    {52, 31, 39, 26} };
                              partTable = new short[][] { {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0},
                                    {4, 0, 0, 0, 0} };
                              animIndices = new byte[] { 0, 1, 2 };
                              verticalShift = new byte[] { 0, 0, 0 };
                              leftShift = new byte[] { 0, 0, 0 };
                              rightShift = new byte[] { 0, 0, 0 };
                              imageIndex = 86;
                        break;

                        case 3:
                              partRects = new short[][] { {1, 0, 60, 37}, {0, 37, 64, 33}, {0, 70, 64, 39} };
                              partTable = new short[][] { {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0} };
                              animIndices = new byte[] { 0, 1, 2 };
                              verticalShift = new byte[] { 0, 0, 0 };
                              leftShift = new byte[] { 0, 0, 0 };
                              rightShift = new byte[] { 0, 0, 0 };
                              imageIndex = 110;
                        break;

                        default:
                        break;
                        }

                        // Shifts accumulate on the stored position: set 0 unmirrored moves 2 px
                        // right on frames 1 and 3, 4 px in all; mirrored entries use rightShift.
                        drawInfo[0] += drawInfo[4] == 0?leftShift[drawInfo[2]]:rightShift[drawInfo[2]];
                        drawInfo[1] += verticalShift[drawInfo[2]];

                        // Steps through the row five values at a time, one draw per part; every
                        // row here holds one part.
                        for (int j=0; j<partTable[animIndices[drawInfo[2]]].length; j+=5)
                        {
                              // The mirror flag becomes the byte argument, and 0x20|0x4 equals
                              // Graphics.BOTTOM|Graphics.LEFT.
                              Renderer.enqueueShortRegion(
                              imageIndex,
                                drawInfo[0] + (partTable[animIndices[drawInfo[2]]][j+4] == 0? partTable[animIndices[drawInfo[2]]][j+1]: partTable[animIndices[drawInfo[2]]][j+3]),
                                drawInfo[1] + partTable[animIndices[drawInfo[2]]][j+2],
                              partRects[partTable[animIndices[drawInfo[2]]][j]],
                                0x20|0x4,drawInfo[4] == 0? (byte)0: (byte)1,drawInfo[7]);
                        }

                        // The frame counter advances after drawing, so set 0's four frames remove
                        // the entry on the fourth drawing call.
                        drawInfo[2] ++;
                        if (drawInfo[2] == animIndices.length)
                        {
                              spriteQueue.removeElementAt(i);
                              i--;
                        }
                        continue;
                  } else
                        drawInfo[5] --;
            } else
                  if (drawInfo[4] > 0)
                  {
                        // A text queued with 10 ticks is enqueued on 10 calls and removed on the
                        // 11th.
                        drawInfo[4] --;
                  Renderer.enqueueText((byte) 4,
                    messages[drawInfo[2]], drawInfo[0], drawInfo[1], 0x20|0x1, drawInfo[3],drawInfo[5]);
                  } else
                  {
                        spriteQueue.removeElementAt(i);
                        i--;
                  }
      }
}

public static void queueStatusText(int x, int y, int message, int color, int ticks, int depth)
{
    // A text entry; layer 0 keeps it off layerId.
    spriteQueue.addElement(new int[] {
    x, y, message, color, ticks, depth, 0, 0});
}

/**
 * The frame argument lands in slot 3, where drawQueuedSprites reads it as the animation set; slot
 * 2 starts at 0 as the frame counter, and delay is the number of calls to wait before the first
 * frame.
 */
public static void queueSprite(int x, int y, int frame, int mirror, int delay, int layer, int depth)
{
    spriteQueue.addElement(new int[] {
    x, y, 0, frame, mirror, delay, layer, depth});
}

/**
 * Builds or resets the race one stage per call, keyed by the state number: 10 creates the Track
 * for the selected stage, 20 fills scenery, 30 creates the player, 40 the enemies, 50 the pickups
 * and images. Stages 20 to 40 need the Track and 40 also needs playerCar. 0 restarts the
 * countdown, the results clock and the wanted level; other numbers do nothing.
 */
public void setState(int state)
{
    switch (state) {
    case 0:
        countdown = 11;
        elapsedTicks = 0;
        GameCanvas.wantedLevel = 0;
    return;

    case 10:
         world = new Track(240, 320);
         world.setLevel(GameCanvas.selectedStage);
         // The camera starts 20 segments before the end of the lap, the same spot initPlayer
         // resets it to.
         world.playerSeg = world.track.length - 20;
         return;

    case 30:
            initPlayer();
    return;

    case 40:
            initEnemies();
        return;

    case 50:
        initPickups();
        // Loads images 89 to 93 and 109 before the race; 109 is the banner drawHud shows with the
        // lap number.
        for (int i = 0; i < 5; i++)
            Renderer.getImage(89 + i);
        Renderer.getImage(109);
    return;

    case 20:
            generateLevel();
    return;

    default:
    return;
  }
}

/**
 * Creates the player near the end of the lap with full health and fuel and rank 6, the last of the
 * six places rankFlags covers. In gameMode 0 the car type is random from 1 to 5, otherwise it is
 * the chosen car; upgrades always come from GameCanvas.chosenCar. Upgrade slot 3 adds directly to
 * maxSpeed: a carStats speed of 360 gives 9, plus 2 upgrades gives 11.
 */
public void initPlayer()
{
      playerCar = new Opponent(world.track.length - 15, 0, GameCanvas.gameMode == 0? (1+randomInt(4)):(int)GameCanvas.chosenCar, 100);
      world.cameraLateral = 0;
      world.playerSeg = world.track.length - 20;

      playerCar.raceTime = 0;
      playerCar.lapCount = 0;
      playerCar.health = 98;
      playerCar.fuel = 98;
      playerCar.maxSpeed = (byte) (GameCanvas.carStats[playerCar.type][0] / 40 + GameCanvas.upgradeLevels[GameCanvas.chosenCar][3]);
      playerCar.colorLevel = GameCanvas.upgradeLevels[GameCanvas.chosenCar][0];
      playerCar.rank = 6;
}

public void initEnemies()
{
      // The rival starts at segment 40 on lap 1 with rank 5, one place ahead of the player; it
      // alone gets a maxSpeed here, from carStats / 40 with no upgrades.
      enemyCars[0] = new Opponent(40, 70, GameCanvas.selectedStage+randomInt(1), 0);
      enemyCars[0].lapCount = 1;
      enemyCars[0].state = 0;
      enemyCars[0].health = 98;
      enemyCars[0].fuel = 98;
      enemyCars[0].maxSpeed = (byte) (GameCanvas.carStats[enemyCars[0].type][0] / 40);
      enemyCars[0].rank = 5;
      enemyCars[0].colorLevel = randomInt(5);

      // Traffic starts 40 ahead and 40 behind the player, and the chaser (type 6) 20 behind with
      // the default colorLevel.
      enemyCars[1] = new Opponent(world.wrapIndex(playerCar.segment + 40), 70, randomInt(5), 5);
      enemyCars[1].lapCount = 0;
      enemyCars[1].state = 0;
      enemyCars[1].health = 98;
      enemyCars[1].fuel = 98;
      enemyCars[1].colorLevel = randomInt(5);

      enemyCars[2] = new Opponent(world.wrapIndex(playerCar.segment - 40), 70, randomInt(5), 5);
      enemyCars[2].lapCount = 0;
      enemyCars[2].state = 0;
      enemyCars[2].health = 98;
      enemyCars[2].fuel = 98;
      enemyCars[2].lapCount = 0;
      enemyCars[2].colorLevel = randomInt(5);

      enemyCars[3] = new Opponent(world.wrapIndex(playerCar.segment - 20), 70, 6, 5);
      enemyCars[3].lapCount = 0;
      enemyCars[3].state = 0;
      enemyCars[3].health = 98;
      enemyCars[3].fuel = 98;

      // Frames are loaded only for the first three cars and load failures are ignored. Ids combine
      // type and colorLevel: type 2 with color 3 loads frame 14 with index 23.
      for (int i=0; i<3; i++)
      {
            try
            {
                  Renderer.loadFrame((byte)(12+enemyCars[i].type),(byte)(enemyCars[i].type*10+enemyCars[i].colorLevel));
            } catch (Exception e) {}
      }
}

public void initPickups()
{
    // Nitro starts at segments 0, 30, 60, 90 and 120, money at 150 to 190. The five ints follow
    // the layout generateLevel uses for its pickups: segment, lateral, a type value, height, 0.
    for (int i = 0; i < nitroPickups.length / 2; i++)
        {
            int offsetY = 70 - RaceGame.randomInt(140);
            // Nitro starts every 30 segments from 0 and money every 10 from 150. Each pair
            // shares a lateral position, and only the first of a pair starts at height 10, the
            // collectible state.
            nitroPickups[i] = new Pickup(new int[] { i * 30, offsetY, 0, 10, 0 });
            nitroPickups[i + 5] = new Pickup(new int[] { i * 30, offsetY, 1, 0, 0 });
        }

    for (int i = 0; i < moneyPickups.length / 2; i++)
    {
        int offsetY = 70 - RaceGame.randomInt(140);
        moneyPickups[i] = new Pickup(new int[] { 150 + i * 10, offsetY, 2, 10, 0 });
        moneyPickups[i + 5] = new Pickup(new int[] { 150 + i * 10, offsetY, 1, 0, 0 });
    }
}

/**
 * Acts only in GameCanvas.state 7; the car is pointed straight along the track again.
 */
public void releaseSteering()
{
      // clear the steering state
      if (GameCanvas.state == 7)
      {
            steerLeft = false;
            steerRight = false;
            playerCar.steerMode = 0;
            playerCar.heading = world.heading;
      }
}

/**
 * Handles one key code per call: left/4 and right/6 set steerMode 1 or 2 with a flag, up/2 and
 * fire/5 start a 30-tick boost when fuel is left and none is running, and down/8 halves speed (9
 * becomes 4). Nothing is accepted until countdown reaches 0.
 */
public void handleKey(int key)
{
      // don't accept any inputs when counting down
      if (countdown > 0)
            return;

      // Respond key events
      if (key == GameCanvas.KEY_LEFT || key == Canvas.KEY_NUM4)
      {
            playerCar.steerMode = 1;
            steerLeft = true;
      }
      if (key == GameCanvas.KEY_RIGHT || key == Canvas.KEY_NUM6)
      {
            playerCar.steerMode = 2;
            steerRight = true;
      }
      if ((key == GameCanvas.KEY_UP || key == Canvas.KEY_NUM2) && playerCar.fuel > 0 && boostTime == 0)
      {
            boostTime = 30;
      }
      if (key == GameCanvas.KEY_DOWN || key == Canvas.KEY_NUM8)
      {
            playerCar.speed = (byte) (playerCar.speed / 2);
      }
      if ((key == GameCanvas.KEY_FIRE || key == Canvas.KEY_NUM5) && playerCar.fuel > 0 && boostTime == 0)
      {
            boostTime = 30;
      }
}

/**
 * Paints the stage's sky image, a far strip scrolled by heading, and a ground-coloured band at the
 * horizon.
 */
public void drawBackground(Graphics g)
{
            // Heading 90 gives (360 - 90) / 5 = 54; the full circle spans 72 units.
            scrollTarget = ((360 - world.heading) / 5);

            // At a heading wrap scrollTarget jumps by about 72 and scrollVelocity absorbs it.
            // Example: heading 359 to 1 moves the target from 0 to 71; the difference -71 lowers
            // scrollVelocity by 72, so backgroundOffset goes from 5000 to 4999 instead of 5071.
            if (lastScroll - scrollTarget > 50)
                scrollVelocity += 72;
            if (lastScroll - scrollTarget < -50)
                scrollVelocity -= 72;

            lastScroll = scrollTarget;
            backgroundOffset = scrollTarget + scrollVelocity;
            // A negative offset would make the % positions below negative, so it is reset to
            // 17600.
            if (backgroundOffset < 0)
                backgroundOffset = 17600;

            // cameraY follows the road's clip line but is never smaller than (320 - horizonBase) +
            // cameraOffset - hudBarHeight.
            cameraY = world.clipY - hudBarHeight;
            if (cameraY < (320 - world.horizonBase) + world.cameraOffset - hudBarHeight)
                cameraY = (320 - world.horizonBase) + world.cameraOffset - hudBarHeight;

             switch (GameCanvas.selectedStage)
            {
            case 0:
                g.drawImage(Renderer.getImage(1), 0, 0, 0);

                // The strip is drawn at offset % width and once more one width to the left, so the
                // two copies cover the view at any offset; the widths are 176, 260, 260, 240 and
                // 251 for stages 0 to 4.
                g.drawImage(Renderer.getImage(2), backgroundOffset % 176, cameraY - 51, 0);
                g.drawImage(Renderer.getImage(2), (backgroundOffset % 176) - 176, cameraY - 51, 0);
                g.setColor(0xecf9ff);
                g.fillRect(0, cameraY, world.viewWidth, hudBarHeight + 5);
            break;

            case 1:
                g.drawImage(Renderer.getImage(3), 0, 0, 0);

                g.drawImage(Renderer.getImage(4), backgroundOffset % 260, cameraY - 96, 0);
                g.drawImage(Renderer.getImage(4), (backgroundOffset % 260) - 260, cameraY - 96, 0);
                g.setColor(0xb2734f);
                g.fillRect(0, cameraY, world.viewWidth, hudBarHeight + 5);
            break;

            case 2:
                g.drawImage(Renderer.getImage(5), 0, 0, 0);

                g.drawImage(Renderer.getImage(6), backgroundOffset % 260, cameraY -  54, 0);
                g.drawImage(Renderer.getImage(6), (backgroundOffset % 260) - 260, cameraY -  54, 0);
                g.setColor(0x91a37d);
                g.fillRect(0, cameraY, world.viewWidth, hudBarHeight + 5);
            break;

            case 3:
                g.drawImage(Renderer.getImage(7), 0, 0, 0);

                g.drawImage(Renderer.getImage(8), backgroundOffset % 240, cameraY - 116, 0);
                g.drawImage(Renderer.getImage(8), (backgroundOffset % 240) - 240, cameraY - 116, 0);
                g.setColor(0x53b96f);
                g.fillRect(0, cameraY, world.viewWidth, hudBarHeight + 5);
            break;

            case 4:
                g.drawImage(Renderer.getImage(9), 0, 0, 0);

                g.drawImage(Renderer.getImage(10), backgroundOffset % 251, cameraY - 50, 0);
                g.drawImage(Renderer.getImage(10), (backgroundOffset % 251) - 251, cameraY - 50, 0);
                g.setColor(0xfdffac);
                g.fillRect(0, cameraY, world.viewWidth, hudBarHeight + 5);
            break;
          }
 return;
}

public void render(Graphics g)
{
    // drawHud runs last and also drives the countdown and the results screen, so render has to
    // keep being called while update waits.
    drawBackground(g);
    world.renderRoad(g);
    drawWorld(g);
    drawHud(g);
 return;
}

/**
 * Fills the lap with scenery runs from segment 20 to the track's end. Each run picks a kind from
 * spawnTable, skipping empty ones, then a choice, a length of 4 to 8 and a side, places its items
 * on increasing segments and leaves segment after the last one, so runs never overlap. The vectors
 * collect the entries, which are then turned into obstacles, hazards and bonusItems.
 */
public void generateLevel()
{
	int segment = 20;
	int type, amount, side;

	// vecWall starts with an on-road sprite of choice 4 at segment 0, before the first run at 20.
	Vector vecBonus = new Vector(), vecWall = new Vector(), vecTrunk = new Vector();

	// create prop
	vecWall.addElement(new int[]{ 0, 1, 4 });

	while (segment < world.track.length)
	{
		// randomInt(4) gives a kind from 0 to 4, amount 4 to 8 and side 0 or 1.
		type = randomInt(4);
		amount = 4+randomInt(4);
		side = randomInt(1);

		// Empty kinds are stepped over, wrapping from 4 to 0. Example on stage 0, where only kinds
		// 0 and 3 have entries: kind 1 advances to 2 then 3, and kind 4 wraps to 0.
		while (spawnTable[GameCanvas.selectedStage][type].length == 0)
		{
			if (++type >= 4)
				type = 0;
		}

		// randomInt(length - 1) spans 0 to length - 1, so every choice in the list can come up;
		// each list here holds one.
		int subIndex = randomInt(spawnTable[GameCanvas.selectedStage][type].length - 1);
		int subType = spawnTable[GameCanvas.selectedStage][type][subIndex];

		switch (type)
		{
		case 0: // pickups beside the road
			// Side 0 puts the item at lateral 140 and side 1 at -140; pickups are spaced 10
			// segments apart.
			for (int i=0; i<amount && segment < world.track.length; i++, segment += 10)
			{
				vecBonus.addElement(new int[]{ segment, side == 0? 140: -140, subType, 0, 0});
			}
		continue;

		case 1: // sprites beside the road
			for (int i=0; i<amount && segment < world.track.length; i++, segment += 10)
			{
				vecWall.addElement(new int[]{ segment, side == 0? 140: -140, subType});
			}
		continue;

		case 2: // sprites on the road
			// On-road sprites come five times as dense: amount * 5 items every 5 segments, 20 to
			// 40 items covering 100 to 200 segments.
			for (int i=0; i< amount * 5 && segment < world.track.length; i++, segment += 5)
			{
				vecWall.addElement(new int[]{ segment, 1, subType});
			}
		continue;

		case 3: // models beside the road
			// Models advance by TEMPLATES[subType][partCount][0], the last part's offset, so
			// consecutive models follow on; a model that would reach the track end is not added
			// but still advances the segment.
			for (int i=0; i<amount && segment < world.track.length; i++, segment += Model.TEMPLATES[subType][Model.TEMPLATES[subType][0][0]][0])
			{
				if (segment + Model.TEMPLATES[subType][Model.TEMPLATES[subType][0][0]][0] < world.track.length)
				{
					vecTrunk.addElement(new int[]{ segment, side == 0? 140: -140, subType});
				}
			}
		continue;

		case 4: // models on the road
			// On-road models ignore amount and place up to 20, at lateral 1.
			for (int i=0; i<20 && segment < world.track.length; i++, segment += Model.TEMPLATES[subType][Model.TEMPLATES[subType][0][0]][0])
			{
				if (segment + Model.TEMPLATES[subType][Model.TEMPLATES[subType][0][0]][0] < world.track.length)
				{
					vecTrunk.addElement(new int[]{ segment, 1, subType});
				}
			}
		continue;

		default:
		continue;
		}
	}

	// final state
	obstacles = new TrackSprite[vecWall.size()];
	// Entries are converted in vector order, so obstacles stay in ascending segment order.
	hazards = new Model[vecTrunk.size()];
	bonusItems = new Pickup[vecBonus.size()];

	for (int i=0; i<vecWall.size(); i++)
		obstacles[i] = new TrackSprite(((int [])vecWall.elementAt(i))[0], ((int [])vecWall.elementAt(i))[1], ((int [])vecWall.elementAt(i))[2]);

	for (int i=0; i<vecTrunk.size(); i++)
		hazards[i] = new Model(((int [])vecTrunk.elementAt(i))[0], ((int [])vecTrunk.elementAt(i))[1], ((int [])vecTrunk.elementAt(i))[2]);

	for (int i=0; i<vecBonus.size(); i++)
            bonusItems[i] = new Pickup((int [])vecBonus.elementAt(i));
}

/**
 * Draws the end-of-race screen each frame and advances its clock every other GameCanvas.tick. It
 * settles the final rank from rankFlags, pays the prize once when the clock reaches 4, moves two
 * bars apart from clock 7 to 10, shows the breakdown from 10 on, and after clock 50 releases
 * images, picks the next GameCanvas state and saves.
 */
public void drawResults(int leftMargin, int topSpace)
{
    Renderer.enqueueImage(52, 0, 0, 20, (byte) 0, 7000);

    if (GameCanvas.tick % 2 == 0)
        elapsedTicks ++;

    for (int j = 0; j < rankFlags.length; j++)
    {
        if (rankFlags[j] == 5)
        {
            // A flag equal to 5 sets playerCar.rank to its index plus 1; the last match wins.
            playerCar.rank = j + 1;
        }
    }

    // The clock only changes on even ticks, so this test holds on a single tick and the prize is
    // paid once; quick mode (gameMode 0) pays nothing.
    if (elapsedTicks == 4 && GameCanvas.tick % 2 == 0 && GameCanvas.gameMode != 0)
    {
        // With playerCar.rank 1 on stage 0 the base is (3 - 1) * 3000 * 1 = 6000, then wreckBonus
        // and timeLeft are added and distance subtracted.
        GameCanvas.money += (3 - playerCar.rank) * 3000 * (GameCanvas.selectedStage + 1) + GameCanvas.wreckBonus - GameCanvas.distance + GameCanvas.timeLeft;
    }

    // xStart is min(5, clock - 5): the bars hold until clock 7, then move 15 px apart per step
    // until clock 10, where xStart stays 5 and the breakdown appears.
    int xStart = Math.min(5, elapsedTicks - 5);
    if (xStart > 1)
    {
        Renderer.enqueueImageRegion(22, 24 + leftMargin, 97 - (xStart-2) * 15 + topSpace, 0, 0, 130, 10, 20, (byte) 0, 7001);
        Renderer.enqueueImageRegion(22, 24 + leftMargin, 109 + (xStart-2) * 15 + topSpace, 0, 13, 130, 9, 20, (byte) 0, 7001);
    }

    // The badge's source row is 0 for first place and 36 for any other rank.
    if (GameCanvas.gameMode != 0)
        Renderer.enqueueImageRegion(120, 120, topSpace, 0, playerCar.rank == 1? 0: 36, 70, 36, 17, (byte) 0, 7002);

    if (xStart == 5)
    {
        if (GameCanvas.gameMode == 0)
        {
            Renderer.enqueueText((byte) 4, "快速模式仅仅作为", 120, 142, 0x20|0x1, 0xffffff, 7004);
            Renderer.enqueueText((byte) 4, "熟悉游戏、赛道、车", 120, 167, 0x20|0x1, 0xffffff, 7004);
            Renderer.enqueueText((byte) 4, "辆。稍候回主菜单", 120, 192, 0x20|0x1, 0xffffff, 7004);
            Renderer.enqueueCheckedFilledShape((byte) 1, 5, 112, 230, 90, false, 20, 0x56CBD0, 7004);
            Renderer.enqueueCheckedFilledShape((byte) 1, 5, 112, 230, 90, true, 20, 0x253F, 7004);
        }
        else
        {
            Renderer.enqueueImage(0, 40 + leftMargin, 83 + topSpace, 20, (byte) 0, 7005);
            Renderer.enqueueCheckedFilledShape((byte) 1, 25, 112, 190, 90, false, 20, 0x56CBD0, 7002);
            Renderer.enqueueCheckedFilledShape((byte) 1, 25, 112, 190, 90, true, 20, 0x253F, 7002);

            GameCanvas.drawNumber(85,
                (3 - playerCar.rank) * 3000 * (GameCanvas.selectedStage+1),
                156, 140, GameCanvas.digitFrames, 2, 5, 7004);
            GameCanvas.drawNumber(85,
                GameCanvas.wreckBonus,
                156, 155, GameCanvas.digitFrames, 2, 5, 7004);
            GameCanvas.drawNumber(85,
                GameCanvas.timeLeft,
                156, 170, GameCanvas.digitFrames, 2, 5, 7004);
            GameCanvas.drawNumber(84,
                GameCanvas.crashPenalty,
                156, 185, GameCanvas.digitFrames, 2, 5, 7004);
        }
    }

    if (elapsedTicks > 50)
    {
        elapsedTicks = 0;

        // free the loaded images
        Renderer.releaseImagesExcept(new int[]{0});

        // Ranks 3 and worse go to GameCanvas state 2; ranks 1 and 2 advance the stage in a ranked
        // race (state 14) or go to state 12 in quick mode.
        if (playerCar.rank > 2)
            GameCanvas.setState((byte) 2);
        else
        {
            if (GameCanvas.gameMode != 0)
            {
                // unlock the next stage
                if (GameCanvas.selectedStage < 4)
                    GameCanvas.selectedStage ++;
                // selectedStage stops at 4, so a win on stage 4 sets stageUnlocked[4] again.
                GameCanvas.stageUnlocked[GameCanvas.selectedStage] = true;

                GameCanvas.setState((byte) 14);
            }
            else
                GameCanvas.setState((byte) 12);
        }

        // Progress is saved whatever the result, and a failed save is ignored.
        try
        {
            RaceGame.saveGame();
        } catch (Exception e) {}
    }
}

/**
 * Queues the whole HUD each frame: money, laps, race time, rank, messages, wanted icons,
 * countdown, lap banner, health, fuel and speed. It also owns the countdown, stepping it every 4th
 * tick, and hands over to drawResults once the laps are done while still drawing the HUD.
 */
public void drawHud(Graphics g)
{
	// The results take over once lapCount exceeds the stage's lap limit held in lapLimits.
	if (playerCar.lapCount > GameCanvas.lapLimits[GameCanvas.selectedStage])
	{
		drawResults(32, 50);
	}

	Renderer.enqueueImage(117, 0, 2, 20, (byte) 0, 6000);
	Renderer.enqueueByteRegion(77, 70, 18, GameCanvas.numberFrames[10], 0x20|0x4, (byte) 0, 6001);
	GameCanvas.drawNumber(77, GameCanvas.money, 124, 18,
		GameCanvas.numberFrames, 1, 6, 6002);

	Renderer.enqueueByteRegion(82, 212, 37, GameCanvas.symbolFrames[10], 0x20|0x4, (byte) 0, 6001);
	GameCanvas.drawNumber(82, playerCar.lapCount, 204, 37, GameCanvas.symbolFrames, 1, 0, 6002);
	GameCanvas.drawNumber(81, GameCanvas.lapLimits[GameCanvas.selectedStage], 224, 40, GameCanvas.wideFrames, 1, 0, 6002);

	Renderer.enqueueByteRegion(78, 2, 18, GameCanvas.letterFrames[10], 0x20|0x4, (byte) 0, 6001);
	// raceTime rises 5 per race tick and is shown as three fields: 12345 shows 2, 3 and 45.
	GameCanvas.drawNumber(78, playerCar.raceTime / 6000, 15, 18, GameCanvas.letterFrames, 0, 0, 6002);
	Renderer.enqueueByteRegion(78, 23, 18, GameCanvas.letterFrames[11], 0x20|0x4, (byte) 0, 6001);
	GameCanvas.drawNumber(78, (playerCar.raceTime / 100) % 60, 37, 18, GameCanvas.letterFrames, 0, 2, 6002);
	Renderer.enqueueByteRegion(78, 46, 18, GameCanvas.letterFrames[12], 0x20|0x4, (byte) 0, 6001);
	GameCanvas.drawNumber(78, playerCar.raceTime % 100, 59, 18, GameCanvas.letterFrames, 0, 2, 6002);

	Renderer.enqueueImage(11, 2, 37, 0x24, (byte) 0, 6001);
	// Shows playerCar.rank as last set by updateEnemies or drawResults.
	GameCanvas.drawNumber(80, playerCar.rank, 16, 35, GameCanvas.iconFrames, 1, 0, 6002);

	//Statuses
	for (int i=0; i<messageTimers.length; i++)
		if (messageTimers[i] == 9)
			queueStatusText(110, 30, i, 0xffffff, 10, 6003);
	// One icon per wanted level, 12 px apart from x 139.
	for (int i=0; i<GameCanvas.wantedLevel; i++)
		Renderer.enqueueImage(112, 139 + i * 12, 33, 0x20|0x4, (byte) 0, 6003);

	if (countdown > 0)
	{
		if (GameCanvas.tick % 4 == 0)
		{
			countdown --;
			// At countdown 9, 6, 3 and 0 the four world layers are stopped and layer 0 is started,
			// or layer 1 once countdown reaches 0.
			if (countdown % 3 == 0)
			{
				for (int i=0; i<4; i++)
				{
					world.stopLayer(i);
				}

				if (countdown > 0)
				{
					world.renderLayers(0);
				}
				else
				{
					world.renderLayers(1);
				}
			}
		}

		// The source row is (11 - countdown) / 4 * 16: 11 to 8 show row 0, 7 to 4 row 16, 3 to 0
		// row 32. Below 3 the graphic also rises 32 px per step and 8 px per tick within a step.
		Renderer.enqueueImageRegion(113, world.viewWidth / 2, world.viewHeight / 2 - (countdown<3?(((3-countdown) * 32)+(GameCanvas.tick%4)*8):0), 0, ((11-countdown)/4)*16, 65, 15, 3, (byte) 0, 6000);
	}

	// The lap banner slides in and out around cooldown 90: y is 60 - |90 - cooldown| * 6, so 60 at
	// 90 and 6 at 81 or 99, with the lap number 26 px below.
	if (playerCar.cooldown > 80)
	{
		Renderer.enqueueImage(109, world.viewWidth >>> 1, 60 - Math.abs(90-playerCar.cooldown) * 6,17,(byte) 0, 6001);
		GameCanvas.drawNumber(108, playerCar.lapCount, (world.viewWidth >>> 1) - 8, 60 - Math.abs(90-playerCar.cooldown) * 6 + 26, GameCanvas.bigDigitFrames, 0, 0, 6002);
	}

	Renderer.enqueueCheckedFilledShape((byte) 1,0,world.viewHeight+world.cameraOffset,world.viewWidth,-world.cameraOffset,true,20,0xaaaaaa,6000);

	Renderer.enqueueImage(115, 1,319,0x20|0x4,(byte) 0, 6001);
	Renderer.enqueueImage(114, 163,319,0x20|0x4,(byte) 0, 6001);

	// Bars are half the value wide, so health 98 draws 49 px; the fuel bar's source row cycles
	// through 2, 10 and 18 by tick.
	Renderer.enqueueImageRegion(116, 14, 303, 0, 0, playerCar.health/2,2, 36, (byte) 0, 6002);
	Renderer.enqueueImageRegion(116, 14, 314,0 , 2+(GameCanvas.tick%3)*8, playerCar.fuel/2, 8, 36, (byte) 0, 6002);

	// The readout is speed * 40 plus 0..speed of jitter, so speed must be 0 or more
	// here. The bar fills 69 px at 400, e.g. 200 gives 34.
	GameCanvas.drawNumber(79, playerCar.speed * 40 + randomInt(playerCar.speed), 190, 309, GameCanvas.smallLetterFrames, 1, 3, 6003);
	Renderer.enqueueImageRegion(118, 169, 315, 0, 0, Math.min(69, 69 * (playerCar.speed * 40 + randomInt(playerCar.speed)) / 400), 14, 36, (byte) 0, 6003);
}

/**
 * Queues scenery, pickups, the player, boost flames, enemies with health bars and the off-road
 * effect. The player's segment is set here to one past the camera's playerSeg before projection,
 * so update and the collision tests read the segment of the last drawn frame.
 */
public void drawWorld(Graphics g)
{
	// set background
	updateBackground();

	// Scenery sprites are projected against the camera segment and drawn only when visible; models
	// are drawn with no projection call here.
	for (int i=0; i<obstacles.length; i++)
	{
            obstacles[i].project(world.playerSeg);
		if (obstacles[i].visible)
			obstacles[i].draw(g);
	}

	for (int i=0; i<hazards.length; i++)
	{
		hazards[i].draw(g);
	}

	for (int i=0; i<bonusItems.length; i++)
	{
            bonusItems[i].project();
            bonusItems[i].draw(g);
	}

	for (int i=0; i<nitroPickups.length; i++)
	{
            nitroPickups[i].project();
            nitroPickups[i].draw(g);
	}

	for (int i=0; i<moneyPickups.length; i++)
	{
            moneyPickups[i].project();
            moneyPickups[i].draw(g);
	}

	playerCar.segment = world.wrapIndex(world.playerSeg + 1);
	playerCar.project();
	// The player is pinned near the screen bottom at 308 + cameraOffset and full scale, overriding
	// those values from the projection, and lifted 5 px while boosting.
	playerCar.screenY = 308+world.cameraOffset;
	playerCar.screenScale = 100;
	if (boostTime > 0)
		playerCar.screenY -= 5;

	// Flames appear on even boost ticks only, giving a flicker; their offset follows the turning
	// frame: frame 1 shifts them 6 px, frame 2 12 px, left or right by turningLeft.
	if (boostTime > 0 && boostTime % 2 == 0)
	{
		int offFire = 0;

		if (playerCar.frame != 0)
		{
			offFire = playerCar.turningLeft? 6 * (playerCar.frame == 1? 1: 2):-6 * (playerCar.frame == 1? 1: 2);
		}
		queueSprite(playerCar.screenX - 17 + offFire, playerCar.screenY + 10, 1, 0, 0, RaceGame.layerId, 5002-playerCar.segment);
		queueSprite(playerCar.screenX + 8 + offFire, playerCar.screenY + 10, 1, 0, 0, RaceGame.layerId, 5002-playerCar.segment);

		// Read four values at a time as the two ends of each line passed to enqueueCheckedShape,
		// shifted 32 across and 110 down.
		byte[] fireShape = { 32, 32, 72, 80, 80, 47, 82, 68, 127, 35, 93, 79, 45, 89, 62, 89, 100, 90, 119, 90, 74, 95, 35, 127, 83, 105, 84, 121, 93, 98, 127, 127};
		for (int i=0; i<fireShape.length; i+=4)
		Renderer.enqueueCheckedShape((byte) 3, fireShape[i] + 32, fireShape[i+1] + 40 + (70), fireShape[i+2] + 32, fireShape[i+3] +40 + (70), 20, 0xffffff, 4990-playerCar.segment);
	}

	playerCar.draw(g);

	for (int i=0; i<enemyCars.length; i++)
	{
            enemyCars[i].project();
		enemyCars[i].draw(g);
		// Health bars only for visible cars still racing (state 0).
		if (enemyCars[i].visible && enemyCars[i].state == 0)
		{
			// health bar
		          Renderer.enqueueCheckedFilledShape((byte) 1, enemyCars[i].screenX, enemyCars[i].screenY, 14, 4, true, 0x20|0x1, 0xff0000, 5002 - enemyCars[i].depthOffset);
		          // The inner bar is health / 10 wide, 9 px at 98 inside the 14 px frame.
		          Renderer.enqueueCheckedFilledShape((byte) 1, enemyCars[i].screenX + 1, enemyCars[i].screenY - 1, enemyCars[i].health / 10, 2, true, 0x24, 0xffff00, 5003 - enemyCars[i].depthOffset);
			// Only the rival shows its rank above the car.
			if (i == 0)
		          GameCanvas.drawNumber(82, enemyCars[i].rank, enemyCars[i].screenX, enemyCars[i].screenY - 9, GameCanvas.symbolFrames, 0, 0, 5002 - enemyCars[i].depthOffset);
		}
	}

	// Beyond 119 either side and while moving, one of six rectangles of image 45 is drawn under
	// the car, chosen by GameCanvas.tick % 6.
	if (playerCar.lateral > 119 || playerCar.lateral < -119)
	{
		// effect under the car when far off the road centre
		if (playerCar.speed > 0)
		{
			final byte partRep[][] = {
                            {0, 0, 12, 7}, {12, 0, 23, 11}, {35, 0, 36, 10}, {0, 11, 24, 16}, {24, 11, 36, 12}, {61, 11, 15, 10}
                        };

				Renderer.enqueueByteRegion(45, (playerCar.screenX),playerCar.screenY + 5, partRep[GameCanvas.tick%partRep.length],0x21,(byte) 0, 5002);
		}
        }
 return;
}

/**
 * Copies dest.length bytes, so src must be at least that long.
 */
private void copyBytes(byte[] dest, byte[] src)
{
	for (int i=0; i<dest.length; i++)
		dest[i] = src[i];
}

/**
 * Exchanges contents element by element over a.length; both arrays stay in place and only their
 * values move, so b must be at least as long as a.
 */
private void swapValues(int[] a, int[] b)
{
	int tmp;
	for (int i = 0; i < a.length; i++)
	{
		tmp = b[i];
		b[i] = a[i];
		a[i] = tmp;
	}
}

// recursive sort step on column 2
private void sortStep(int i, boolean up, int [][] ref)
{
	// Recursive insertion sort, ascending on column 2, started as sortStep(0, true, ref). The up
	// pass walks forward, and after each swap a down pass sinks the smaller row back. Example:
	// column 2 values 3, 1, 2 become 1, 3, 2, then 1, 2, 3. Recursion depth grows with the row
	// count.
	if (up)
	{
		if (i+1 < ref.length)
		{
			if (ref[i][2] > ref[i+1][2])
			{
				swapValues(ref[i], ref[i+1]);
				sortStep(i, false, ref);
			}

			sortStep(i+1, true, ref);
		}
	}
	else
	{
		// Stops at the first row not smaller than its predecessor, so equal values keep their
		// order.
		if (i-1 >= 0 && ref[i][2] < ref[i-1][2])
		{
			swapValues(ref[i], ref[i-1]);
			sortStep(i-1, false, ref);
		}
	}
}

/**
 * Returns 0 to max inclusive: the unsigned shift clears the sign bit, so the remainder is never
 * negative. randomInt(1) is 0 or 1; max must be 0 or more, since -1 makes the divisor 0 and throws
 * ArithmeticException.
 */
public static int randomInt(int max)
{
	return (random.nextInt()>>>1) % (max + 1);
}

//
// Text scrolling effect
//

void scrollText(int dX, int dY, int margin, int speed, String strInput)
{
	// Keeps the position between calls so each call continues the same scroll.
	textScrollPos = advanceTextScroll(dX, dY, margin, speed, strInput, textScrollPos);
}

/**
 * position cycles from 0 to inputLen + margin - 1, moving one step every speed ticks, so speed
 * must be nonzero. Example: a 10-character string with margin 5 goes from 14 back to 0.
 */
static int advanceTextScroll(int dX, int dY, int margin, int speed, String strInput, int currentPos)
{
	int len = 0;
	int position = currentPos;
	int inputLen = strInput.length();
	// A stored position out of range, as after switching to a shorter string, restarts at 0.
	if (position >= inputLen + margin)
		position = 0;

	char [] output = new char[inputLen];
	char [] inputBuffer = strInput.toCharArray();

	for (int i = position - margin; i < position; i++)
	{
		if (i >= 0 && i < inputLen)
		{
			new String(new char[] {inputBuffer[i]});
		}
	}

	if (GameCanvas.tick % speed == 0)
	{
		position ++;

		if (position >= inputLen + margin)
			position = 0;
	}
	return position;
}

//
// Game data saving
//

public static void saveGame() throws Exception
{
	// The store is deleted and recreated first, so the single record written below is record 1,
	// the one loadGame reads; a missing store on delete is only logged.
	deleteSaveStore();
	openSaveStore();
	ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
	DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
	// Field order and sizes must match loadGame: carOwned, stageUnlocked, upgradeLevels row by
	// row using row 0's length, then money as 4 bytes.
	for(int i = 0; i < GameCanvas.carOwned.length; i++)
	{
	      dataoutputstream.writeBoolean(GameCanvas.carOwned[i]);
	}

	for(int i = 0; i < GameCanvas.stageUnlocked.length; i++)
	{
	      dataoutputstream.writeBoolean(GameCanvas.stageUnlocked[i]);
	}

	for(int i = 0; i < GameCanvas.upgradeLevels.length; i++)
	      for(int j = 0; j < GameCanvas.upgradeLevels[0].length; j++)
	      {
	            dataoutputstream.writeByte(GameCanvas.upgradeLevels[i][j]);
	      }

	dataoutputstream.writeInt(GameCanvas.money);
	byte abyte0[] = bytearrayoutputstream.toByteArray();
	bytearrayoutputstream.close();
	dataoutputstream.close();
	// Errors here propagate to the caller of saveGame, after the store is closed.
	try
	{
		recordStore.addRecord(abyte0, 0, abyte0.length);
	}
	finally
	{
		recordStore.closeRecordStore();
	}
}

/**
 * Reads record 1 in the order saveGame writes it, straight into the GameCanvas arrays and money.
 * Returns true on success; a missing or short record closes the store, logs and returns false, and
 * the fields read before the failure keep their loaded values.
 */
public static boolean loadGame()
{
	openSaveStore();
	try
	{
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordStore.getRecord(1));
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

		for(int i = 0; i < GameCanvas.carOwned.length; i++)
			GameCanvas.carOwned[i] = datainputstream.readBoolean();

		for(int i = 0; i < GameCanvas.stageUnlocked.length; i++)
			GameCanvas.stageUnlocked[i] = datainputstream.readBoolean();

		for(int i = 0; i < GameCanvas.upgradeLevels.length; i++)
			for(int j = 0; j < GameCanvas.upgradeLevels[0].length; j++)
				GameCanvas.upgradeLevels[i][j] = datainputstream.readByte();

		GameCanvas.money = datainputstream.readInt();
		bytearrayinputstream.close();
		datainputstream.close();
		recordStore.closeRecordStore();
		return true;
	}
	catch(Exception exception)
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch(RecordStoreException _ex) { }
		exception.printStackTrace();
	}
	return false;
}

/**
 * Removes the whole store named DLM; when it does not exist the exception is printed and ignored.
 */
public static void deleteSaveStore()
{
	try
	{
		RecordStore.deleteRecordStore("DLM");
	}
	catch(Exception exception)
	{
		exception.printStackTrace();
	}
}

/**
 * Opens DLM, creating it if absent; on failure the exception is printed and recordStore keeps its
 * previous value.
 */
private static void openSaveStore()
{
	try
	{
		recordStore = RecordStore.openRecordStore("DLM", true);
	}
	catch(Exception exception)
	{
		exception.printStackTrace();
	}
}


}
