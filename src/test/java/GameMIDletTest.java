/*
 * Plays the game through its screens as a user would, with each test pressing keys through Phone's
 * helpers, waiting for GameCanvas.state to reach the expected screen, and checking fields read or
 * written by reflection path. The tests share one running game, so each starts from mainMenu or a
 * route helper and ends back on a menu, leaving a known screen for the next one. Rule tests put a
 * race into a chosen situation by rewriting fields on every try until the game reacts. The helpers
 * at the end hold these menu routes and set-ups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every job of the game, driven from GameMIDlet in MicroEmulator with a phone's keys, then the
 * rules those jobs rest on. One MIDlet runs per JVM, so the tests share it and run in name order;
 * leaving the game through the main menu's exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest extends Phone {

    /**
     * MIDP numeric key codes equal the character codes of '5' and '7'.
     */
    static final int KEY_NUM5 = 53, KEY_NUM7 = 55;

    /**
     * Path prefixes for Phone.get and Phone.set that reach the race engine and the player's car.
     */
    static final String ENGINE = "GameCanvas.instance.gameEngine";

    static final String PLAYER = ENGINE + ".playerCar";

    @Test
    public void job01IntroAsksForMusicThenWaitsForAKey() {
        // start launches the game only on its first call, so this first test is the one that finds
        // the music prompt the intro opens with.
        start();
        awaitState(MUSIC_PROMPT);
        // Soft-left answers the prompt; the checks below expect music on, track 1 selected and
        // layer 1's Player started.
        press(SOFT_LEFT);
        await("the intro resumes", () -> state() == INTRO && num("GameCanvas.animFrame") >= 40);
        assertTrue(bool("GameCanvas.musicOn"));
        assertEquals(1, num("GameCanvas.musicTrack"));
        assertEquals(STARTED, layerState(1));
        // Keys are pressed only after animFrame reaches 85, the same threshold mainMenu waits on
        // before it presses FIRE.
        await("the intro waits for a key", () -> num("GameCanvas.animFrame") >= 85);
        // Any key is expected to pass the intro, so a numeric key is used here rather than FIRE.
        press(KEY_NUM7);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job02MainMenuMovesOverItsItemsAndOpensOne() {
        mainMenu();
        // UP on the first item wraps to the last, index 4, the exit item that zExit chooses.
        step("GameCanvas.selectedIndex", UP);
        assertEquals(4, num("GameCanvas.selectedIndex"));
        // Three DOWN presses wrap round: 4 goes to 0, then 1, then 2, which is help.
        step("GameCanvas.selectedIndex", DOWN);
        step("GameCanvas.selectedIndex", DOWN);
        step("GameCanvas.selectedIndex", DOWN);
        press(FIRE);
        awaitState(HELP);
        // Soft-right leaves help for the main menu.
        press(SOFT_RIGHT);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job03MusicMenuPlaysTheChosenLayerOrStopsAll() {
        mainMenu();
        choose(1);
        awaitState(MUSIC_MENU);
        // step waits for each change, so the loop never sends a key faster than the canvas moves
        // the cursor.
        while (num("GameCanvas.musicTrack") != 2) {
            step("GameCanvas.musicTrack", DOWN);
        }
        press(FIRE);
        await("layer 2 plays", () -> layerState(2) == STARTED);
        // Playing one layer must leave all three other layers in a state other than STARTED.
        for (int layer : new int[] { 0, 1, 3 }) {
            assertTrue("layer " + layer + " stopped", layerState(layer) != STARTED);
        }
        // Two UP presses move from track 2 to entry 0, where NUM5 is expected to leave musicOn
        // false and no layer started.
        step("GameCanvas.musicTrack", UP);
        step("GameCanvas.musicTrack", UP);
        press(KEY_NUM5);
        await("music is off", () -> !bool("GameCanvas.musicOn") && layerState(0) != STARTED
                && layerState(1) != STARTED && layerState(2) != STARTED && layerState(3) != STARTED);
        press(SOFT_RIGHT);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job04HelpPagesSixLinesAtATime() {
        mainMenu();
        choose(2);
        awaitState(HELP);
        // helpPageCount is read only after help has painted once.
        paints(1);
        assertEquals(4, num("GameCanvas.instance.helpPageCount"));
        // Three RIGHT presses move animFrame, used here as the page number, from 0 to 3.
        for (int page = 1; page < 4; page++) {
            step("GameCanvas.animFrame", RIGHT);
        }
        // A RIGHT on the last page must leave animFrame at 3, and two paints give the game time to
        // move it if it were going to.
        press(RIGHT);
        paints(2);
        assertEquals(3, num("GameCanvas.animFrame"));
        step("GameCanvas.animFrame", LEFT);
        assertEquals(2, num("GameCanvas.animFrame"));
        press(FIRE);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job05AboutReturnsOnASoftKey() {
        mainMenu();
        choose(3);
        awaitState(ABOUT);
        // Soft-left also leaves About.
        press(SOFT_LEFT);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job06StartMenuOpensCareerAndGoesBack() {
        mainMenu();
        choose(0);
        awaitState(START_MENU);
        // Start-menu item 1 opens car detail in career mode, so gameMode is expected to be 1.
        choose(1);
        awaitState(CAR_DETAIL);
        assertEquals(1, num("GameCanvas.gameMode"));
        press(SOFT_RIGHT);
        awaitState(START_MENU);
        // Item 4 of the start menu returns to the main menu.
        choose(4);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job07CarDetailTakesOnlyAnOwnedCar() {
        toCarDetail(1);
        set("GameCanvas.carOwned[5]", false);
        // LEFT on the first car wraps to car 5, which was just marked as not owned.
        step("GameCanvas.selectedCar", LEFT);
        assertEquals(5, num("GameCanvas.selectedCar"));
        // Waits until the Renderer has cached frame [20][5] for the unowned car, so it has been
        // drawn before FIRE.
        await("the tinted car draws", () -> get("Renderer.frameCache[20][5]") != null);
        // FIRE on a car the player does not own must leave the screen on CAR_DETAIL after three
        // paints.
        press(FIRE);
        paints(3);
        assertEquals(CAR_DETAIL, state());
        // Two RIGHT presses go from 5 through 0 to car 1, which is owned, so FIRE is accepted and
        // chosenCar becomes 1.
        step("GameCanvas.selectedCar", RIGHT);
        step("GameCanvas.selectedCar", RIGHT);
        press(FIRE);
        awaitState(STAGE_SELECT);
        assertEquals(1, num("GameCanvas.chosenCar"));
        backFromStageSelect();
    }

    @Test
    public void job08StageSelectRacesOnlyAnUnlockedStage() {
        toCarDetail(1);
        set("GameCanvas.stageUnlocked[1]", false);
        press(FIRE);
        awaitState(STAGE_SELECT);
        // Each move waits for panelTimer to reach 0, so the next key reaches a stage panel that is
        // fully open.
        awaitPanel();
        step("GameCanvas.selectedIndex", DOWN);
        awaitPanel();
        // Stage 1 was locked, so FIRE must not leave STAGE_SELECT.
        press(FIRE);
        paints(3);
        assertEquals(STAGE_SELECT, state());
        // Back on stage 0, which is unlocked, FIRE starts the race and selectedStage reads 0.
        step("GameCanvas.selectedIndex", UP);
        awaitPanel();
        press(FIRE);
        awaitState(GAME);
        assertEquals(0, num("GameCanvas.selectedStage"));
        quitRace();
    }

    @Test
    public void job09LoadingBuildsTheChosenStage() {
        quickRace(2);
        // Stage 2 has 799 track points, the same count the closed-loop rule checks.
        assertEquals(799, ((short[][]) get("Track.track")).length);
        assertTrue(((Object[]) get(ENGINE + ".obstacles")).length > 0);
        assertTrue(((Object[]) get(ENGINE + ".bonusItems")).length > 0);
        for (int i = 0; i < 4; i++) {
            assertNotNull(get(ENGINE + ".enemyCars[" + i + "]"));
        }
        // The fourth rival is expected to be of type 6.
        assertEquals(6, num(ENGINE + ".enemyCars[3].type"));
        // An entry at index 9 means each list holds at least ten pickups.
        assertNotNull(get(ENGINE + ".nitroPickups[9]"));
        assertNotNull(get(ENGINE + ".moneyPickups[9]"));
        int type = num(PLAYER + ".type");
        // A quick race gives the player a random car from 1 to 5.
        assertTrue("random car " + type, type >= 1 && type <= 5);
        quitRace();
    }

    @Test
    public void job10RaceSteersBoostsAndCountsLaps() {
        quickRace(0);
        // Keys count only after the countdown, so every race test waits for it first.
        awaitCountdown();
        // FIRE is expected to start nitro, which burns fuel below 98.
        press(FIRE);
        await("nitro burns fuel", () -> num("RaceGame.boostTime") > 0 && num(PLAYER + ".fuel") < 98);
        int from = num("Track.playerSeg");
        await("the car moves", () -> num("Track.playerSeg") != from);
        // The key is pressed without release, so steering lasts only while it is held; the release
        // must clear steerLeft.
        keys().keyPressed(LEFT);
        await("steering left", () -> bool("RaceGame.steerLeft"));
        keys().keyReleased(LEFT);
        await("steering ends", () -> !bool("RaceGame.steerLeft"));
        // Driving on until the start line raises lapCount to 1.
        await("the start line counts a lap", () -> num(PLAYER + ".lapCount") == 1);
        quitRace();
    }

    @Test
    public void job11PauseResumesAndTheRaceMenuContinuesOrQuits() {
        quickRace(0);
        press(SOFT_RIGHT);
        awaitState(PAUSED);
        // raceTime must not move across three paints while the game is paused.
        int clock = num(PLAYER + ".raceTime");
        paints(3);
        assertEquals(clock, num(PLAYER + ".raceTime"));
        press(SOFT_RIGHT);
        awaitState(GAME);
        // Soft-left opens the in-race menu; item 0 continues the race, and quitRace uses item 4.
        press(SOFT_LEFT);
        awaitState(OPTIONS_MENU);
        choose(0);
        awaitState(GAME);
        quitRace();
    }

    @Test
    public void job12ResultsPayThePrizeOnceUnlockAndGoToTheShop() {
        careerRace();
        set("GameCanvas.stageUnlocked[1]", false);
        set("GameCanvas.money", 100000);
        // Winning a career race is expected to lead to the shop.
        finishAt(1, SHOP);
        assertEquals(1, num(PLAYER + ".rank"));
        // Expected money is 100000 plus a 6000 prize, plus wreckBonus, minus distance, plus
        // timeLeft; for instance, with a bonus of 0, distance 300 and timeLeft 500 it is 106200.
        assertEquals(100000 + 6000 + num("GameCanvas.wreckBonus") - num("GameCanvas.distance")
                + num("GameCanvas.timeLeft"), num("GameCanvas.money"));
        // A win also unlocks stage 1 and selects it.
        assertTrue(bool("GameCanvas.stageUnlocked[1]"));
        assertEquals(1, num("GameCanvas.selectedStage"));
        press(SOFT_RIGHT);
        awaitState(START_MENU);
    }

    @Test
    public void job13ShopBuysACarWhenMoneyIsEnough() {
        toShop();
        set("GameCanvas.carOwned[2]", false);
        set("GameCanvas.money", 400000);
        // Two RIGHT presses move shopCar from 0 through 1 to 2, the unowned car.
        step("GameCanvas.shopCar", RIGHT);
        step("GameCanvas.shopCar", RIGHT);
        press(FIRE);
        awaitState(TUNING);
        assertTrue(bool("GameCanvas.carOwned[2]"));
        // Money drops from 400000 to 100000, so car 2 is expected to cost 300000, and buying it
        // opens tuning.
        assertEquals(100000, num("GameCanvas.money"));
        press(SOFT_RIGHT);
        awaitState(START_MENU);
    }

    @Test
    public void job14TuningBuysALevelWhenMoneyIsEnough() {
        toShop();
        set("GameCanvas.upgradeLevels[0][4]", 0);
        set("GameCanvas.money", 60000);
        // Car 0 is owned, so FIRE opens tuning without charging anything.
        press(FIRE);
        awaitState(TUNING);
        step("GameCanvas.tuneOption", DOWN);
        // FIRE toggles viewMode into choosing a level, and RIGHT raises tuneValue to the first
        // paid level.
        step("GameCanvas.viewMode", FIRE);
        step("GameCanvas.tuneValue", RIGHT);
        await("the price shows", () -> num("GameCanvas.instance.selectedPrice") == 50000);
        // A second FIRE buys that level: 60000 minus the 50000 price leaves 10000, and the level
        // becomes 1.
        step("GameCanvas.viewMode", FIRE);
        assertEquals(1, num("GameCanvas.upgradeLevels[0][4]"));
        assertEquals(10000, num("GameCanvas.money"));
        // Choosing the level the car already has costs nothing.
        set("GameCanvas.money", 60000);
        // step needs a change, so each FIRE here has to flip viewMode, first back into choosing a
        // level and then to confirm it.
        step("GameCanvas.viewMode", FIRE);
        step("GameCanvas.tuneValue", RIGHT);
        paints(2);
        step("GameCanvas.viewMode", FIRE);
        assertEquals(60000, num("GameCanvas.money"));
        press(SOFT_RIGHT);
        awaitState(START_MENU);
    }

    @Test
    public void job15PurchasesSaveAndStartLoads() {
        toShop();
        set("GameCanvas.money", 70000);
        set("GameCanvas.carOwned[3]", true);
        set("GameCanvas.stageUnlocked[2]", true);
        set("GameCanvas.upgradeLevels[5][7]", 2);
        set("GameCanvas.upgradeLevels[0][5]", 0);
        press(FIRE);
        awaitState(TUNING);
        // Two DOWN presses select the option stored at upgradeLevels[0][5], which is priced at
        // 10000.
        step("GameCanvas.tuneOption", DOWN);
        step("GameCanvas.tuneOption", DOWN);
        step("GameCanvas.viewMode", FIRE);
        step("GameCanvas.tuneValue", RIGHT);
        await("the price shows", () -> num("GameCanvas.instance.selectedPrice") == 10000);
        // This purchase is expected to save money of 60000 (70000 minus 10000) together with the
        // car, stage and level set just before.
        step("GameCanvas.viewMode", FIRE);
        set("GameCanvas.money", 5);
        set("GameCanvas.carOwned[3]", false);
        set("GameCanvas.stageUnlocked[2]", false);
        set("GameCanvas.upgradeLevels[5][7]", 0);
        set("GameCanvas.upgradeLevels[0][5]", 0);
        // Leaving and reopening the start menu loads the save, which must overwrite the values
        // just changed in memory.
        press(SOFT_RIGHT);
        awaitState(START_MENU);
        choose(4);
        awaitState(MAIN_MENU);
        choose(0);
        awaitState(START_MENU);
        assertEquals(60000, num("GameCanvas.money"));
        assertTrue(bool("GameCanvas.carOwned[3]"));
        assertTrue(bool("GameCanvas.stageUnlocked[2]"));
        assertEquals(2, num("GameCanvas.upgradeLevels[5][7]"));
        assertEquals(1, num("GameCanvas.upgradeLevels[0][5]"));
        choose(4);
        awaitState(MAIN_MENU);
    }

    @Test
    public void job16HidingPausesTheRaceAndShowingDrawsOneFrame() {
        quickRace(0);
        awaitCountdown();
        Displayable canvas = (Displayable) get("GameCanvas.instance");
        Display display = Display.getDisplay(midlet);
        // Making a Form current hides the canvas, and the race is expected to pause.
        display.setCurrent(new Form("hidden"));
        awaitState(PAUSED);
        int frames = num(PLAYER + ".raceTime");
        display.setCurrent(canvas);
        // Showing the canvas again draws a single race frame, which adds exactly 5 to raceTime,
        // and the game then stays paused.
        await("one race frame is drawn", () -> num(PLAYER + ".raceTime") == frames + 5);
        awaitState(PAUSED);
        // Three more paints must leave raceTime at frames + 5.
        paints(3);
        assertEquals(frames + 5, num(PLAYER + ".raceTime"));
        press(SOFT_RIGHT);
        awaitState(GAME);
        quitRace();
    }

    // The rules the jobs rest on.

    @Test
    public void ruleMusicPromptNoLeavesTheMusicOffAndCreatesTheLastLayers() {
        mainMenu();
        set("Track.layers[3]", null);
        set("GameCanvas.state", MUSIC_PROMPT);
        // Soft-right answers No, so musicOn must stay false while layers[3] is created again.
        press(SOFT_RIGHT);
        await("the intro resumes", () -> state() == INTRO && num("GameCanvas.animFrame") >= 40);
        assertFalse(bool("GameCanvas.musicOn"));
        assertNotNull(get("Track.layers[3]"));
        mainMenu();
    }

    @Test
    public void ruleEachStageTrackIsAClosedLoopOfItsLength() throws Exception {
        mainMenu();
        // Expected point counts for stages 0 to 3; stage 4 is checked only for the spacing between
        // points.
        int[] lengths = { 871, 798, 799, 872 };
        for (int stage = 0; stage < 5; stage++) {
            // A Track built at the emulated 240x320 screen size loads each stage; the points are
            // read from the class, so setLevel stores them in a static field.
            Object track = game("Track").getConstructor(int.class, int.class).newInstance(240, 320);
            track.getClass().getMethod("setLevel", int.class).invoke(track, stage);
            short[][] points = (short[][]) get("Track.track");
            if (stage < lengths.length) {
                assertEquals(lengths[stage], points.length);
            }
            for (int i = 0; i < points.length; i++) {
                // The modulo wraps the last point to the first, so the gap that closes the loop is
                // checked too.
                short[] a = points[i], b = points[(i + 1) % points.length];
                double gap = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                        + (a[2] - b[2]) * (a[2] - b[2]));
                // Each 3D gap must lie between 2 and 6; for instance, (0,0,0) to (3,4,0) gives 5
                // and passes.
                assertTrue("stage " + stage + " gap " + gap + " after point " + i, gap >= 2 && gap <= 6);
            }
        }
    }

    @Test
    public void ruleShopRefusesShortMoneyAndOpensTuningForAnOwnedCar() {
        toShop();
        set("GameCanvas.carOwned[5]", false);
        set("GameCanvas.money", 999998);
        // LEFT wraps from car 0 to car 5.
        step("GameCanvas.shopCar", LEFT);
        assertEquals(5, num("GameCanvas.shopCar"));
        // Car 5 costs more than 999998, so FIRE must keep the shop open, leave the car unowned and
        // leave the money as it was.
        press(FIRE);
        paints(3);
        assertEquals(SHOP, state());
        assertFalse(bool("GameCanvas.carOwned[5]"));
        assertEquals(999998, num("GameCanvas.money"));
        // Car 0 is owned, so FIRE opens tuning and money stays at 999998.
        step("GameCanvas.shopCar", RIGHT);
        press(FIRE);
        awaitState(TUNING);
        assertEquals(999998, num("GameCanvas.money"));
        press(SOFT_RIGHT);
        awaitState(START_MENU);
    }

    @Test
    public void ruleTuningRefusesShortMoneyAndSoftRightStepsBack() {
        toShop();
        set("GameCanvas.upgradeLevels[0][7]", 0);
        set("GameCanvas.money", 19999);
        press(FIRE);
        awaitState(TUNING);
        step("GameCanvas.tuneOption", UP);
        step("GameCanvas.viewMode", FIRE);
        // At 19999 the player is one short of the 20000 price, so FIRE must buy nothing.
        step("GameCanvas.tuneValue", LEFT);
        await("the price shows", () -> num("GameCanvas.instance.selectedPrice") == 20000);
        press(FIRE);
        paints(3);
        assertEquals(0, num("GameCanvas.upgradeLevels[0][7]"));
        assertEquals(19999, num("GameCanvas.money"));
        assertFalse(bool("GameCanvas.viewMode"));
        // The first soft-right only flips viewMode and stays in TUNING; the second one leaves for
        // the start menu.
        step("GameCanvas.viewMode", SOFT_RIGHT);
        assertEquals(TUNING, state());
        press(SOFT_RIGHT);
        awaitState(START_MENU);
    }

    @Test
    public void ruleResultsOfAQuickRaceOrAPoorRankPayNothingAndUnlockNothing() {
        quickRace(0);
        set("GameCanvas.stageUnlocked[1]", false);
        set("GameCanvas.money", 100000);
        // A quick race goes back to the start menu and pays nothing, even for first place.
        finishAt(1, START_MENU);
        assertEquals(100000, num("GameCanvas.money"));
        assertFalse(bool("GameCanvas.stageUnlocked[1]"));

        choose(4);
        awaitState(MAIN_MENU);
        careerRace();
        set("GameCanvas.stageUnlocked[1]", false);
        // Fourth place in a career race goes to the main menu and unlocks nothing.
        finishAt(4, MAIN_MENU);
        assertEquals(4, num(PLAYER + ".rank"));
        // Fourth place costs 3000: 100000 minus 3000, plus wreckBonus, minus distance, plus
        // timeLeft.
        assertEquals(100000 - 3000 + num("GameCanvas.wreckBonus") - num("GameCanvas.distance")
                + num("GameCanvas.timeLeft"), num("GameCanvas.money"));
        assertFalse(bool("GameCanvas.stageUnlocked[1]"));
    }

    @Test
    public void ruleLoadingWithNothingSavedKeepsTheGameAsItIs() {
        // With the save store deleted, opening the start menu must leave money at the 12340 set
        // here.
        call("RaceGame", "deleteSaveStore");
        set("GameCanvas.money", 12340);
        mainMenu();
        choose(0);
        awaitState(START_MENU);
        assertEquals(12340, num("GameCanvas.money"));
        choose(4);
        awaitState(MAIN_MENU);
    }

    @Test
    public void ruleRaceStatusTextsShowForPickupsAndWrecks() {
        quickRace(0);
        awaitCountdown();
        set(ENGINE + ".nitroPickups[0].height", 10);
        // The car keeps moving, so each try puts the pickup back on the player's segment and
        // lateral position until text 5 is queued.
        awaitText(5, () -> {
            set(ENGINE + ".nitroPickups[0].segment", num(PLAYER + ".segment"));
            set(ENGINE + ".nitroPickups[0].lateral", num(PLAYER + ".lateral"));
        });
        set(ENGINE + ".moneyPickups[0].height", 10);
        int money = num("GameCanvas.money");
        awaitText(6, () -> {
            set(ENGINE + ".moneyPickups[0].segment", num(PLAYER + ".segment"));
            set(ENGINE + ".moneyPickups[0].lateral", num(PLAYER + ".lateral"));
        });
        // Collecting the money pickup adds 100.
        assertEquals(money + 100, num("GameCanvas.money"));
        // Wrecking rival 1 is expected to queue text 2, and wrecking rival 3 text 3.
        wreck(1, 2);
        wreck(3, 3);
        quitRace();
    }

    @Test
    public void ruleCarContactCostsHealthAndWrecksThePlayer() {
        quickRace(0);
        awaitCountdown();
        // A rival touching from the left is pushed further left.
        String rival = ENGINE + ".enemyCars[2]";
        set(rival + ".health", 98);
        // On each try the rival is put 10 to the player's left and one paint runs, until contact
        // lowers its health below 98.
        await("the rival on the left touches the car", () -> {
            set(rival + ".lateral", num(PLAYER + ".lateral") - 10);
            set(rival + ".segment", num(PLAYER + ".segment"));
            paints(1);
            return num(rival + ".health") < 98;
        });
        // After contact the rival must sit more than 30 to the left of the player.
        assertTrue(num(rival + ".lateral") < num(PLAYER + ".lateral") - 30);
        set(PLAYER + ".health", 3);
        int penalty = num("GameCanvas.crashPenalty");
        // collide runs only while the player's state is 0, so no rival is placed again once the
        // wreck has happened.
        awaitText(4, () -> {
            if (num(PLAYER + ".state") == 0) {
                collide(2);
            }
        });
        // A wreck sets state 1, resets health and fuel to 98 and adds 200 to crashPenalty.
        assertEquals(1, num(PLAYER + ".state"));
        assertEquals(98, num(PLAYER + ".health"));
        assertEquals(98, num(PLAYER + ".fuel"));
        assertEquals(penalty + 200, num("GameCanvas.crashPenalty"));
        quitRace();
    }

    @Test
    public void ruleNitroNeedsFuelAndBrakingHalvesTheSpeed() {
        quickRace(0);
        awaitCountdown();
        set(PLAYER + ".fuel", 0);
        press(KEY_NUM5);
        paints(3);
        assertEquals(0, num("RaceGame.boostTime"));
        set(PLAYER + ".fuel", 50);
        press(KEY_NUM5);
        await("nitro lifts the speed past the car's top speed",
                () -> num("RaceGame.boostTime") > 0 && num(PLAYER + ".speed") > num(PLAYER + ".maxSpeed"));
        await("nitro ends", () -> num("RaceGame.boostTime") == 0);
        set(PLAYER + ".speed", 20);
        press(DOWN);
        paints(2);
        assertTrue(num(PLAYER + ".speed") <= 10);
        quitRace();
    }

    @Test
    public void ruleABarrierPullsTheCarBackAndHalvesItsSpeed() {
        quickRace(0);
        awaitCountdown();
        // Every try resets speed to 16, moves obstacle 0 to the player's segment and sets
        // cameraLateral to -110, until the car's lateral drops below 90.
        await("the car hits the barrier", () -> {
            set(PLAYER + ".speed", 16);
            set(ENGINE + ".obstacles[0].trackIndex", num(PLAYER + ".segment"));
            set("Track.cameraLateral", -110);
            paints(2);
            return num(PLAYER + ".lateral") < 90;
        });
        // The hit must halve the speed, from 16 to 8 or less.
        assertTrue(num(PLAYER + ".speed") <= 8);
        quitRace();
    }

    @Test
    public void ruleAModelAheadDrawsEveryTriangleOfItsTemplate() {
        quickRace(0);
        awaitCountdown();
        // A low playerSeg keeps the model placed 10 segments ahead within stage 0's 871 points.
        await("the car passes the start line", () -> num("Track.playerSeg") < 400);
        // Running on the event thread keeps a paint from changing the Renderer queue while the
        // entries are counted.
        serially(() -> {
            Object model = game("Model").getConstructor(int.class, int.class, int.class)
                    .newInstance(num("Track.playerSeg") + 10, 60, 2);
            int from = num("Renderer.queueSize");
            // draw is given a null Graphics; the test only reads what it adds to the Renderer
            // queue.
            model.getClass().getMethod("draw", Graphics.class).invoke(model, (Graphics) null);
            int light = 0;
            for (int i = from; i < num("Renderer.queueSize"); i++) {
                int slot = num("Renderer.queue[" + i + "]");
                // Counts the new queue entries of kind 6 that have this colour.
                if (num("Renderer.kind[" + slot + "]") == 6 && num("Renderer.color[" + slot + "]") == 15530495) {
                    light++;
                }
            }
            set("Renderer.queueSize", from);
            // The template is expected to add exactly 8 of them, and the queue size is put back
            // first so they are never drawn.
            assertEquals(8, light);
            return true;
        });
        quitRace();
    }

    @Test
    public void ruleTheRoadHeadingHoldsForSegmentsOfAnyLength() {
        mainMenu();
        // Large equal arguments must still give exact angles: (1000, 1000) gives 45 and (-1000,
        // 1000) gives 135.
        assertEquals(45, call("Track", "atan2Deg", 1000, 1000));
        assertEquals(135, call("Track", "atan2Deg", -1000, 1000));
    }

    @Test
    public void zExitStopsTheMusicAndEndsTheMIDlet() {
        mainMenu();
        // Item 4 exits, after which every music layer must be cleared and the game no longer
        // running.
        choose(4);
        await("the MIDlet ends", () -> !running());
        for (int layer = 0; layer < 4; layer++) {
            assertNull(get("Track.layers[" + layer + "]"));
        }
    }

    // Ways through the menus.

    static void toCarDetail(int mode) {
        mainMenu();
        choose(0);
        awaitState(START_MENU);
        choose(mode);
        awaitState(CAR_DETAIL);
    }

    static void toShop() {
        mainMenu();
        choose(0);
        awaitState(START_MENU);
        choose(3);
        awaitState(SHOP);
    }

    /**
     * selectedStage is set before the menus, since a quick race starts from that field.
     */
    static void quickRace(int stage) {
        set("GameCanvas.selectedStage", stage);
        mainMenu();
        choose(0);
        awaitState(START_MENU);
        choose(0);
        awaitState(GAME);
    }

    /**
     * A career race on stage 0 with car 0.
     */
    static void careerRace() {
        toCarDetail(1);
        press(FIRE);
        awaitState(STAGE_SELECT);
        awaitPanel();
        press(FIRE);
        awaitState(GAME);
    }

    /**
     * Ends the race at a rank, through the results' rank flag, and waits for the screen the
     * results lead to. Roadside money is taken off first, since the race goes on under the results.
     */
    static void finishAt(int rank, int next) {
        for (int i = 0; i < 5; i++) {
            set(ENGINE + ".moneyPickups[" + i + "].height", 0);
        }
        set("RaceGame.rankFlags[" + (rank - 1) + "]", 5);
        set(PLAYER + ".lapCount", 5);
        // Once the screen arrives, the flag is cleared, so later races do not end at this rank.
        awaitState(next);
        set("RaceGame.rankFlags[" + (rank - 1) + "]", 0);
    }

    static void quitRace() {
        // Item 4 of the in-race menu leaves the race for the main menu.
        press(SOFT_LEFT);
        awaitState(OPTIONS_MENU);
        choose(4);
        awaitState(MAIN_MENU);
    }

    static void backFromStageSelect() {
        awaitPanel();
        press(SOFT_RIGHT);
        awaitState(CAR_DETAIL);
        press(SOFT_RIGHT);
        awaitState(START_MENU);
        choose(4);
        awaitState(MAIN_MENU);
    }

    static void awaitPanel() {
        // panelTimer reaching 0 marks the stage panel as open.
        await("the stage panel is open", () -> num("GameCanvas.instance.panelTimer") == 0);
    }

    static void awaitCountdown() {
        await("the countdown ends", () -> num("RaceGame.countdown") == 0);
    }

    /**
     * Places rival i on the player, with no health left, until it is wrecked with message text.
     */
    static void wreck(int rival, int text) {
        String car = ENGINE + ".enemyCars[" + rival + "]";
        // Waits until every message timer is 0, so no earlier status text is still due when this
        // wreck is checked.
        await("no status text is due", () -> {
            int due = 0;
            for (int ticks : (int[]) get(ENGINE + ".messageTimers")) {
                due += ticks;
            }
            return due == 0;
        });
        set(PLAYER + ".health", 98);
        set(car + ".health", 0);
        set(car + ".state", 0);
        // The rival is placed again only while its state is 0, and a wreck must set that state to
        // 1.
        awaitText(text, () -> {
            if (num(car + ".state") == 0) {
                collide(rival);
            }
        });
        assertEquals(1, num(car + ".state"));
    }

    static void collide(int rival) {
        // The rival is put 10 to the player's right on the same segment and stopped, so the two
        // cars touch.
        String car = ENGINE + ".enemyCars[" + rival + "]";
        set(car + ".segment", num(PLAYER + ".segment"));
        set(car + ".lateral", num(PLAYER + ".lateral") + 10);
        set(car + ".speed", 0);
    }

    /**
     * Repeats the set-up until the status text of that message index is queued for the screen.
     */
    static void awaitText(int message, Runnable setUp) {
        await("status text " + message, () -> {
            setUp.run();
            // toArray copies the Vector, so the loop never walks it while the game thread is
            // changing it.
            for (Object entry : ((java.util.Vector<?>) get("RaceGame.spriteQueue")).toArray()) {
                int[] e = (int[]) entry;
                // An entry matches when its field 6 differs from layerId and its field 2 equals
                // the message index.
                if (e[6] != num("RaceGame.layerId") && e[2] == message) {
                    return true;
                }
            }
            // The short sleep gives the game thread time to run between tries.
            Thread.sleep(2);
            return false;
        });
    }
}
