/*
 * Runs the game's single loop thread. It shows three start-up screens for one second each, loads
 * resources and level 0, then repeats a frame of about 100 ms. Each frame reads the key flags and
 * handles whichever screen is open (main menu, help text, in-game menu, list or records). With no
 * screen open it advances the level: it runs queued scripts and delayed calls, moves the
 * controlled sprite, updates every actor and steers the camera, then repaints. Level changes go
 * through nextState, which is checked at the top of each pass, while score, items and rawEntries
 * are backed up into savedScore, goalCondition and colEntries and copied back on later loads.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import sc.TrialOnLaunches;

/**
 * A Canvas that is also a Runnable; run calls repaint and serviceRepaints, so each frame is drawn
 * before the loop sleeps.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public final Random random;
    private int[] table;
    private Vector records;
    private Object currentObject;
    private boolean loaded;
    /**
     * Used to shift the camera vertically by (208 - hudHeight) / 2 pixels when the in-game menu
     * opens, and back when it closes.
     */
    private int hudHeight;
    /**
     * Index of the highlighted answer in a choice message; written into the waiting script's
     * arguments and reset to 0 once confirmed.
     */
    private int choiceIndex;
    /**
     * Set to 3 when the party leader changes outside mode 0, and decremented each time the
     * controlled sprite enters a new tile.
     */
    private int pointerTimer;
    private int lastTarget;
    private int recordIndex;
    private int detailIndex;
    /**
     * Shared cursor for the main menu (4 entries) and the in-game menu (9 entries); reset to 0
     * after a choice.
     */
    private int menuCursor;
    /**
     * Number of filled slots in actorSlotObject and actorSlotList; the picker stores at most 10.
     */
    private int candidateCount;
    private int candidateIndex;
    /**
     * Target sprite for each action candidate, or null for an action without a target; parallel to
     * actorSlotObject.
     */
    private Sprite[] actorSlotList;
    /**
     * Action index for each candidate, indexing actionNames, actionTargets and itemDestinations.
     */
    private int[] actorSlotObject;
    private int listIndex;
    private Vector helpLines;
    private boolean showHelp;
    private boolean showRecords;
    private boolean showList;
    private boolean inInventory;
    private boolean choosingAction;
    // pressed keys; 0-3 are up, down, left and right
    private boolean[] state;
    /**
     * Keys held down; unlike state, this loop never clears them, so movement repeats on every
     * frame while one is set.
     */
    private boolean[] heldKeys;
    private int loadingIndex;
    private int inputCooldown;
    /**
     * Sprite under control this frame, taken from selected[0]; it is reset to null at the start of
     * each level pass.
     */
    private Sprite last;
    private MIDlet midlet;
    private int charWidth;
    private int fontHeight;
    private boolean debugMode;
    private int effectTimer;
    private int busyTimer;
    /**
     * Pending level change read at the top of run: -1 means none, -2 reloads the current level and
     * backs up progress, and any other value loads that level.
     */
    private int nextState;
    private int[] savedState;
    /**
     * Largest number of pixels per axis that the camera pans per frame towards cursorX and
     * cursorY.
     */
    private int cameraSpeed;
    private int cursorY;
    /**
     * Camera pan target; -1 means no pan, and the camera then follows the controlled sprite
     * instead.
     */
    private int cursorX;
    private int cameraY;
    private int cameraX;
    private int screenHeight;
    private int screenWidth;
    private int mapRows;
    private int mapCols;
    /**
     * Current level number; level 0 carries the main menu, and the values -4, -2 and -3 are set
     * for the start-up screens.
     */
    private int gameState;
    private int score;
    /**
     * Score backed up when a level reloads through nextState -2, and restored whenever a level
     * other than 0 loads.
     */
    private int savedScore;
    public Image backgroundImage;
    public Image splashImage;
    private int currentMode;
    private String[] actionNames;
    /**
     * 0 marks an action checked without a target; otherwise the action needs another actor that
     * canPlace accepts.
     */
    private int[] actionTargets;
    /**
     * Sprite kind that each action belongs to; an action is only offered when this equals the
     * controlled sprite's kind.
     */
    private int[] itemDestinations;
    /**
     * Party order; selected[0] is the sprite under control, and the others rotate in when
     * switching.
     */
    private Sprite[] selected;
    private Vector rawEntries;
    private Vector items;
    /**
     * Backup of rawEntries, also shown on the list screen as entries of five values each.
     */
    private Vector colEntries;
    /**
     * Backup of items, copied back on level loads and shown in pairs on the records screen.
     */
    private Vector goalCondition;
    /**
     * Pending scripts stored flat, five elements each: a trigger (Integer countdown, Sprite,
     * String[] choice or null), the Object[] argument array, a Vector and two Integers, all passed
     * to runScript.
     */
    private Vector scriptQueue;
    /**
     * int arrays whose first element counts down by one each frame; once it reaches zero or below,
     * the array is handed to runFunction.
     */
    private Vector gotoTargets;
    /**
     * Queued messages; an Integer followed by a String or String[] forms a two-element entry, and
     * anything else is a single element.
     */
    private Vector messages;
    public Vector actors;

    /**
     * Returns only through the exit entries of the two menus; each pass of the endless loop below
     * handles one frame.
     */
    public void run()
    {

        long lastRenderTime = 0L;

        // The first screen is painted and flushed with serviceRepaints before the one-second
        // pause, and splashImage is released afterwards.
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ie) { }
        splashImage = null;
        gameState = -4;
        repaint();
        serviceRepaints();
        
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ie) { }
        splashImage = null;
        gameState = -2;
        repaint();
        serviceRepaints();

        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ie) { }
        gameState = -3;
        repaint();
        serviceRepaints();

        // Resources and level 0 load only after the last start-up screen, -3, has been painted.
        loadResources();
        loadLevel(0);
        gameState = 0;
        for (; ;)
        {
            // reload the current level and back up the current progress
            if(nextState == -2)
            {
                // nextState is reset first, so the next block sees -1 and does not load the level
                // a second time.
                nextState = -1;
                loadLevel(gameState);
                // The score is saved, and items and rawEntries are copied element by element into
                // the backups, so the backup vectors stay separate objects.
                savedScore = score;
                goalCondition.removeAllElements();
                for(int i = 0; i < items.size(); i++) goalCondition.addElement(items.elementAt(i));
                colEntries.removeAllElements();
                for(int i = 0; i < rawEntries.size(); i++) colEntries.addElement(rawEntries.elementAt(i));
            }
            // Any other pending value is a level number; for levels other than 0 the backups are
            // copied back, so progress carries over between levels.
            if(nextState != -1)
            {
                // Zero makes the first frame after a load sleep a full 100 ms instead of
                // subtracting the elapsed time.
                lastRenderTime = 0L;
                gameState = nextState;
                nextState = -1;
                loadLevel(gameState);
                if(gameState != 0)
                {
                    score = savedScore;
                    items.removeAllElements();
                    for(int i = 0; i < goalCondition.size(); i++) items.addElement(goalCondition.elementAt(i));
                    rawEntries.removeAllElements();
                    for(int i = 0; i < colEntries.size(); i++) rawEntries.addElement(colEntries.elementAt(i));
                }
            }

            loadingIndex = 0;
            backgroundImage = null;

            // The main menu is handled before the screen checks below, so on level 0 with no
            // screen open the level update further down also runs.
            if(gameState == 0 && !showHelp)
            {

                if(state[0] || state[2])
                {
                    state[0] = state[2] = false;
                    // Up or left steps back with wraparound: adding 3 modulo 4 moves entry 0 to
                    // entry 3.
                    menuCursor = (menuCursor + 3) %  4;
                }
                if(state[1] || state[3])
                {
                    state[1] = state[3] = false;
                    menuCursor = (menuCursor + 1) %  4;
                }
                // Keys 5 and 7 confirm, and every confirmed choice sets inputCooldown to 30.
                if(state[5] || state[7])
                {
                    state[5] = state[7] = false;
                    inputCooldown = 30;
                    switch(menuCursor)
                    {
                    case 0:
                        nextState = 1;
                        break;

                    case 1:
                        if(debugMode) restoreGame();
                        break;

                    case 2:
                        showHelp = true;
                        listIndex = 0;
                        break;

                    case 3:
                        {
                            // Called before notifyDestroyed on exit; the return then ends the
                            // thread.
                            TrialOnLaunches.clearIsCheckedExpiration();
                            midlet.notifyDestroyed();
                            return;
                        }
                    }
                    // Reached for entries 0 to 2, since entry 3 returns before it.
                    menuCursor = 0;
                }
            }
            // Only one of the screens below is handled per pass, and help takes precedence over
            // the others.
            if(showHelp)
            {
                if(state[0] || state[2])
                {
                    state[0] = state[2] = false;
                    if(listIndex > 0) listIndex--;
                }
                if(state[1] || state[3])
                {
                    state[1] = state[3] = false;
                    // Scrolling stops when five lines remain from listIndex on; for example, 12
                    // lines allow listIndex up to 7.
                    if(listIndex < helpLines.size() - 5) listIndex++;
                }
                // Key 4 closes the screen and also clears key 7, so the same frame's press
                // confirms nothing next.
                if(state[4])
                {
                    state[4] = state[7] = false;
                    showHelp = false;
                }
            }
            else
            if(inInventory)
            {
                if(state[0] || state[2])
                {
                    state[0] = state[2] = false;
                    // Nine entries wrap both ways; adding 8 modulo 9 steps back, so entry 0 moves
                    // to entry 8.
                    menuCursor = (menuCursor + 8) % 9;
                }
                if(state[1] || state[3])
                {
                    state[1] = state[3] = false;
                    menuCursor = (menuCursor + 1) % 9;
                }
                // Key 4 closes the menu: the camera offset added on opening is subtracted again
                // and the screen size is reset to 176 by 208.
                if(state[4])
                {
                    state[4] = false;
                    inputCooldown = 30;
                    inInventory = false;
                    cameraY -= (208 - hudHeight) / 2;
                    cameraX -= 2;
                    screenWidth = 176;
                    screenHeight = 208;
                    menuCursor = 0;
                }
                else
                if(state[5] || state[7])
                {
                    // Confirming also closes the menu and restores the camera before acting on the
                    // chosen entry.
                    state[5] = state[7] = false;
                    inputCooldown = 30;
                    inInventory = false;
                    cameraY -= (208 - hudHeight) / 2;
                    cameraX -= 2;
                    screenWidth = 176;
                    screenHeight = 208;
                    switch(menuCursor)
                    {
                    case 1:
                        nextState = -2;
                        menuCursor = 0;
                        // continue skips the shared cursor reset and this pass's repaint and
                        // sleep; the reload happens at the top of the next pass.
                        continue;

                    case 2:
                        showList = true;
                        listIndex = 0;
                        break;

                    case 3:
                        showRecords = true;
                        break;

                    case 4:
                        // saving is only allowed while nothing is pending
                        if(scriptQueue.size() == 0 && messages.size() == 0 && busyTimer == 0 && effectTimer == 0) saveGame();
                        break;

                    case 5:
                        if(debugMode) restoreGame();
                        menuCursor = 0;
                        continue;

                    case 6:
                        showHelp = true;
                        listIndex = 0;
                        break;

                    case 7:
                        // Returns to level 0 with the backups emptied, so the next level load
                        // restores a score of 0 and empty vectors.
                        nextState = 0;
                        colEntries.removeAllElements();
                        goalCondition.removeAllElements();
                        savedScore = 0;
                        savedState = null;
                        menuCursor = 0;
                        continue;

                    case 8:
                        {
                            TrialOnLaunches.clearIsCheckedExpiration();
                            midlet.notifyDestroyed();
                            return;
                        }
                    }
                    menuCursor = 0;
                }
            }
            else
            if(showList)
            {
                if(state[0] || state[2])
                {
                    state[0] = state[2] = false;
                    if(detailIndex > 0) detailIndex--;
                }
                if(state[1] || state[3])
                {
                    state[1] = state[3] = false;
                    // Entries are five elements long, so a colEntries of 15 values allows
                    // detailIndex 0 to 2.
                    if(detailIndex + 1 < colEntries.size() / 5) detailIndex++;
                }
                if(state[4])
                {
                    state[4] = state[7] = false;
                    showList = false;
                }
                // Key 6 acts on the shown entry only when getEffectCount(9) is at least its
                // element 3 and its element 4 is 0; element 3 is passed to reduceEffect and then
                // set to 0.
                if(state[6] && detailIndex < colEntries.size() / 5 && getEffectCount(9) >= ((Integer)colEntries.elementAt(detailIndex * 5 + 3)).intValue() && ((Integer)colEntries.elementAt(detailIndex * 5 + 4)).intValue() == 0)
                {
                    state[6] = false;
                    reduceEffect(9, ((Integer)colEntries.elementAt(detailIndex * 5 + 3)).intValue());
                    colEntries.setElementAt(new Integer(0), detailIndex * 5 + 3);
                }
            }
            else
            if(showRecords)
            {
                if(state[0] || state[2])
                {
                    state[0] = state[2] = false;
                    if(recordIndex > 0) recordIndex--;
                }
                if(state[1] || state[3])
                {
                    state[1] = state[3] = false;
                    // goalCondition is read in pairs, so its size is halved for the bound.
                    if(recordIndex + 1 < goalCondition.size() / 2) recordIndex++;
                }
                if(state[4])
                {
                    state[4] = state[7] = false;
                    showRecords = false;
                }
            }
            else
            {
                // last starts as null and oldTile as -1; oldTile stays -1 unless a sprite can
                // move, which keeps the tile-change calls below from running.
                last = null;
                int oldTile = -1;

                // Key 4 clears every key flag, opens the in-game menu and shifts the camera; the
                // shift is undone when the menu closes.
                if(state[4])
                {
                    for(int i = 0; i < state.length; i++)
                    {
                        state[i] = false;
                    }
                    inInventory = true;
                    cameraY += (208 - hudHeight) / 2;
                    cameraX += 2;
                    lastTarget = 0;
                    continue;
                }
                // queued scripts take five elements each
                if(scriptQueue.size() > 0)
                {
                    for(int i = 0; i < scriptQueue.size(); i += 5)
                    {
                        // The trigger decides when an entry runs. A positive Integer counts down
                        // one per frame, 0 runs the entry, and a negative one waits until no
                        // messages remain. A Sprite waits until its mode is 0 or 2 with no
                        // pendingSteps, and null runs at once. Any other trigger, such as the
                        // String[] of a pending choice, waits.
                        Object countOrItem = scriptQueue.elementAt(i);
                        if(countOrItem instanceof Integer)
                        {
                            int countRemaining = ((Integer)countOrItem).intValue();
                            if(countRemaining > 0)
                            scriptQueue.setElementAt(new Integer(countRemaining - 1), i);
                            else
                            if((countRemaining == 0) || (messages.size() == 0))
                            {
                                runScript((Object[])scriptQueue.elementAt(i + 1), (Vector)scriptQueue.elementAt(i + 2), ((Integer)scriptQueue.elementAt(i + 3)).intValue(), ((Integer)scriptQueue.elementAt(i + 4)).intValue());
                                
                                // Removing index i five times drops the whole entry, since the
                                // later elements shift down after each removal.
                                for(int j = 0; j < 5; j++)
                                scriptQueue.removeElementAt(i);
                            }
                        }
                        else
                        if(countOrItem instanceof Sprite)
                        {
                            Sprite spr = (Sprite)countOrItem;
                            if(((spr.mode == 0) || (spr.mode == 2)) && (spr.pendingSteps == 0))
                            {
                                runScript((Object[])scriptQueue.elementAt(i + 1), (Vector)scriptQueue.elementAt(i + 2), ((Integer)scriptQueue.elementAt(i + 3)).intValue(), ((Integer)scriptQueue.elementAt(i + 4)).intValue());

                                for(int j = 0; j < 5; j++)
                                scriptQueue.removeElementAt(i);
                            }
                        }
                        else
                        if(countOrItem == null)
                        {
                            runScript((Object[])scriptQueue.elementAt(i + 1), (Vector)scriptQueue.elementAt(i + 2), ((Integer)scriptQueue.elementAt(i + 3)).intValue(), ((Integer)scriptQueue.elementAt(i + 4)).intValue());
                            for(int j = 0; j < 5; j++)
                            scriptQueue.removeElementAt(i);
                        }
                    }
                }
                if(gotoTargets.size() > 0)
                {
                    for(int i = 0; i < gotoTargets.size(); i++)
                    {
                        int[] spawnRef = (int[])gotoTargets.elementAt(i);
                        // An array that starts at 3 fires on the third frame after it was queued.
                        spawnRef[0]--;
                        if(spawnRef[0] <= 0)
                        {
                            // i steps back so the entry moved into slot i is not skipped.
                            gotoTargets.removeElementAt(i--);
                            Object[] params = { spawnRef };
                            runFunction(15, params);
                            runFunction(14, params);
                        }
                    }
                }
                // While an action is being picked, only the picker reads keys; queued scripts,
                // delayed calls and actor updates still run.
                if(choosingAction)
                {
                    if(state[0] || state[2])
                    {
                        state[0] = state[2] = false;
                        // Adding candidateCount - 1 steps back with wraparound: with 3 candidates,
                        // index 0 moves to 2.
                        candidateIndex = (candidateIndex + candidateCount - 1) % candidateCount;
                    }
                    if(state[1] || state[3])
                    {
                        state[1] = state[3] = false;
                        candidateIndex = (candidateIndex + 1) % candidateCount;
                    }
                    // Key 8 cancels. Key 7 applies the chosen action to selected[0] only if
                    // canPlace still accepts it; otherwise the picker stays open.
                    if(state[8])
                    {
                        state[8] = false;
                        choosingAction = false;
                    }
                    else
                    if(state[7] && (selected != null && selected.length > 0))
                    {
                        state[7] = false;
                        last = selected[0];
                        if(canPlace(last, actorSlotObject[candidateIndex], actorSlotList[candidateIndex]))
                        {
                            choosingAction = false;
                            last.stop();
                            place(last, actorSlotObject[candidateIndex], actorSlotList[candidateIndex]);
                        }
                    }
                }
                else
                if(messages.size() > 0)
                {
                    if(state[7])
                    {
                        state[7] = false;
                        // A String message longer than twice the number of charWidth-wide
                        // characters that fit in screenWidth minus 49 pixels loses that many
                        // leading characters. For example, a width of 176 and charWidth 6 give 21
                        // * 2 = 42. A shorter message is removed together with its Integer.
                        if(messages.elementAt(0) instanceof Integer)
                        {
                            if(messages.elementAt(1) instanceof String)
                            {
                                String msg = (String)messages.elementAt(1);
                                if(msg.length() > ((screenWidth - 8 - 41) / charWidth) * 2)
                                {
                                    messages.setElementAt(msg.substring(((screenWidth - 8 - 41) / charWidth) * 2), 1);
                                }
                                else
                                {
                                    messages.removeElementAt(0);
                                    messages.removeElementAt(0);
                                }
                            }
                            else
                            if(messages.elementAt(1) instanceof String[])
                            {
                                // A confirmed choice finds the queued script whose trigger is this
                                // same String[] object. It stores choiceIndex into that script's
                                // argument array at the entry's fourth element minus 1, then sets
                                // the trigger to null so the script runs on a following pass.
                                for(int i = 0; i < scriptQueue.size(); i += 5)
                                {
                                    if(scriptQueue.elementAt(i) == messages.elementAt(1))
                                    {
                                        ((Object[])scriptQueue.elementAt(i + 1))[((Integer)scriptQueue.elementAt(i + 3)).intValue() - 1] = new Integer(choiceIndex);
                                        scriptQueue.setElementAt(null, i);
                                        break;
                                    }
                                }
                                messages.removeElementAt(0);
                                messages.removeElementAt(0);
                                choiceIndex = 0;
                            }
                        }
                        else
                        {
                            // An entry that does not start with an Integer is a single element.
                            messages.removeElementAt(0);
                        }
                    }
                    if((messages.size() > 0) && (messages.elementAt(0) instanceof Integer) && (messages.elementAt(1) instanceof String[]))
                    {
                        String[] choices = (String[])messages.elementAt(1);
                        if(state[0] || state[2])
                        {
                            state[0] = state[2] = false;
                            // Only choices.length - 1 answers cycle; with 4 strings there are 3,
                            // and stepping back from 0 gives (0 + 2) % 3 = 2.
                            choiceIndex = (choiceIndex + choices.length - 2) % (choices.length - 1);
                        }
                        if(state[1] || state[3])
                        {
                            state[1] = state[3] = false;
                            choiceIndex = (choiceIndex + 1) % (choices.length - 1);
                        }
                    }
                    // last is set so the camera and trigger-zone checks below still use the
                    // leader; oldTile stays -1, so no tile-change calls run while messages show.
                    if((selected != null) && (selected.length > 0)) last = selected[0];
                }
                else
                if((selected != null) && (selected.length > 0))
                {
                    // switch to the next party member that is not held
                    if(((busyTimer == 0) && !choosingAction) && state[6] && (selected.length > 1) && (selected[0].carried == null))
                    {
                        state[6] = false;
                        Sprite oldLast = selected[0];
                        oldLast.stop();
                        // The do-while rotates the party left at least once and repeats until the
                        // front sprite has no holder; for example, [A, B, C] with B held becomes
                        // [B, C, A] and then [C, A, B].
                        do
                        {
                            last = selected[0];
                            for(int i = 0; i < selected.length - 1; i++)
                                selected[i] = selected[i + 1];
                            selected[selected.length - 1] = last;
                        } while(selected[0].holder != null);
                        if(selected[0] != oldLast)
                        {
                            // In mode 0 only the front sprite is active, and the new leader takes
                            // the old one's position and direction.
                            if(currentMode == 0)
                            {
                                oldLast.active = 0;
                                selected[0].active = 1;
                                selected[0].posX = oldLast.posX;
                                selected[0].posY = oldLast.posY;
                                selected[0].direction = oldLast.direction;
                            }
                            else
                                pointerTimer = 3;
                            // Both calls get the mode, the new leader and the old one.
                            Object[] params = { new Integer(currentMode), selected[0], new Integer(currentMode), oldLast };
                            runFunction(5, params);
                            runFunction(4, params);
                        }
                    }
                    last = selected[0];
                    int targetX = last.posX;
                    int targetY = last.posY;
                    int step = last.speed;
                    // The tile index is the column plus the row times mapCols; posX 40 and posY 20
                    // with 30 columns give 2 + 1 * 30 = 32.
                    oldTile = targetX / 16 + targetY / 16 * mapCols;
                    if(busyTimer == 0 && !choosingAction)
                    {
                        // Each direction (0 up, 1 down, 2 left, 3 right) moves by speed when its
                        // key is held or pressed. A kind 2 sprite without freeMove only moves
                        // along its own direction, and in mode 1 it keeps moving that way with no
                        // key at all.
                        if((heldKeys[0] || state[0]) && (last.kind != 2 || last.direction == 0 || last.freeMove) || last.kind == 2 && last.direction == 0 && last.mode == 1 && !last.freeMove)
                            targetY -= step;
                        if((heldKeys[1] || state[1]) && (last.kind != 2 || last.direction == 1 || last.freeMove) || last.kind == 2 && last.direction == 1 && last.mode == 1 && !last.freeMove)
                            targetY += step;
                        if((heldKeys[2] || state[2]) && (last.kind != 2 || last.direction == 2 || last.freeMove) || last.kind == 2 && last.direction == 2 && last.mode == 1 && !last.freeMove)
                            targetX -= step;
                        if((heldKeys[3] || state[3]) && (last.kind != 2 || last.direction == 3 || last.freeMove) || last.kind == 2 && last.direction == 3 && last.mode == 1 && !last.freeMove)
                            targetX += step;
                        // The one-shot direction flags are used up here, while heldKeys keep
                        // acting on the next frame.
                        state[0] = state[1] = state[2] = state[3] = false;
                        if(state[8])
                        {
                            state[8] = false;
                            last.stop();
                            // Key 8 builds the action picker from every action of this kind that
                            // canPlace accepts, up to 10, each paired with its highest-priority
                            // valid target. The picker opens only if at least one action was
                            // found.
                            candidateCount = 0;
                            for(int i = 0; i < actionNames.length; i++)
                            {
                                if(itemDestinations[i] == last.kind)
                                {
                                    boolean isResponsive = false;
                                    Sprite target = null;
                                    if(actionTargets[i] == 0)
                                    {
                                        if(canPlace(last, i, null)) isResponsive = true;
                                    }
                                    else
                                    {
                                        for(int j = 0; j < actors.size(); j++)
                                        {
                                            Sprite s = (Sprite)actors.elementAt(j);
                                            // Targets skip category -1 and the sprite itself, and
                                            // in mode 0 two category 7 sprites cannot target each
                                            // other. The strict greater-than keeps the first
                                            // sprite found when priorities tie.
                                            if((s.category != -1) && (s != last) && ((last.category != 7) || (s.category != 7) || (currentMode != 0)) && canPlace(last, i, s))
                                            {
                                                isResponsive = true;
                                                if((target == null) || (s.priority > target.priority)) target = s;
                                            }
                                        }
                                    }
                                    if(isResponsive && (candidateCount < 10))
                                    {
                                        actorSlotObject[candidateCount] = i;
                                        actorSlotList[candidateCount] = target;
                                        candidateCount++;
                                    }
                                }
                            }
                            if(candidateCount > 0) choosingAction = true;
                            candidateIndex = 0;
                        }
                        else
                        if(state[7])
                        {
                            state[7] = false;
                            int interactionObject = -1;
                            Sprite target = null;
                            last.stop();
                            for(int i = 0; i < actionNames.length; i++)
                            {
                                if(itemDestinations[i] == last.kind)
                                {
                                    if(actionTargets[i] == 0)
                                    {
                                        if(canPlace(last, i, null))
                                        {
                                            interactionObject = i;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        for(int j = 0; j < actors.size(); j++)
                                        {
                                            Sprite s = (Sprite)actors.elementAt(j);
                                            if((s.category != -1) && (s != last) && ((last.category != 7) || (s.category != 7) || (currentMode != 0)) && canPlace(last, i, s))
                                            {
                                                interactionObject = i;
                                                if((target == null) || (s.priority > target.priority)) target = s;
                                            }
                                        }
                                        // For a targeted action the whole actor list is scanned
                                        // before breaking, so the best target is kept.
                                        if(interactionObject != -1) break;
                                    }
                                }
                            }
                            if(interactionObject != -1) place(last, interactionObject, target);
                        }
                        else
                        if((targetX == last.posX) && (targetY == last.posY))
                        {
                            last.stop();
                        }
                        else
                            last.moveTo(targetX, targetY);
                    }
                }
                else
                    last = null;
                // Categories 7, 2 and 4 collect movement in deltaX and deltaY during update, so
                // the deltas are zeroed first and applied only after all updates.
                for(int i = 0; i < actors.size(); i++)
                {
                    Sprite s = (Sprite)actors.elementAt(i);
                    if((s.category == 7) || (s.category == 2) || (s.category == 4))
                    {
                        s.deltaX = 0;
                        s.deltaY = 0;
                    }
                }
                // Every sprite outside category 1 updates before any category 1 sprite does.
                for(int i = 0; i < actors.size(); i++)
                {
                    Sprite s = (Sprite)actors.elementAt(i);
                    if(s.category != 1) s.update();
                }
                for(int i = 0; i < actors.size(); i++)
                {
                    Sprite s = (Sprite)actors.elementAt(i);
                    if(s.category == 1) s.update();
                }
                for(int i = 0; i < actors.size(); i++)
                {
                    Sprite s = (Sprite)actors.elementAt(i);
                    if((s.category == 7) || (s.category == 2) || (s.category == 4))
                    {
                        s.posX += s.deltaX;
                        s.posY += s.deltaY;
                        s.drawX += s.deltaX;
                        s.drawY += s.deltaY;
                        // A carried sprite moves by the same delta, so it stays with its carrier.
                        if(s.carried != null)
                        {
                            s.carried.posX += s.deltaX;
                            s.carried.posY += s.deltaY;
                            s.carried.drawX += s.deltaX;
                            s.carried.drawY += s.deltaY;
                        }
                    }
                }
                if(last != null)
                {
                    // Entering a new tile calls 11 and 10 with the old tile, then 9 and 8 with the
                    // new one.
                    int n = last.posX / 16 + last.posY / 16 * mapCols;
                    if((oldTile != -1) && (oldTile != n))
                    {
                        Object[] params = { new Integer(currentMode), last, new Integer(oldTile) };
                        Object[] params_2 = { new Integer(currentMode), last, new Integer(n) };
                        runFunction(11, params);
                        runFunction(10, params);
                        runFunction(9, params_2);
                        runFunction(8, params_2);
                        if(pointerTimer > 0) pointerTimer--;
                    }
                    // keep the active sprite inside the visible area
                    if(cursorX == -1)
                    {
                        // Steps of 10, 3 and 1 stack, with margins of 20, 55 and 70 pixels
                        // horizontally and 20, 75 and 90 vertically. With cameraX 50 and posX 65,
                        // all three apply: 50 becomes 40, then 37, then 36. Each step is bounded
                        // by the map edge, mapCols * 16 or mapRows * 16.
                        if(last.posX < cameraX + 20 && cameraX >= 10) cameraX -= 10;
                        if(last.posX < cameraX + 55 && cameraX >= 3) cameraX -= 3;
                        if(last.posX < cameraX + 70 && cameraX > 0) cameraX--;
                        if(last.posX > (cameraX + screenWidth) - 20 && cameraX + screenWidth + 10 < mapCols * 16) cameraX += 10;
                        if(last.posX > (cameraX + screenWidth) - 55 && cameraX + screenWidth + 3 < mapCols * 16) cameraX += 3;
                        if(last.posX > (cameraX + screenWidth) - 70 && cameraX + screenWidth + 1 < mapCols * 16) cameraX++;
                        if(last.posY < cameraY + 20 && cameraY >= 10) cameraY -= 10;
                        if(last.posY < cameraY + 75 && cameraY >= 3) cameraY -= 3;
                        if(last.posY < cameraY + 90 && cameraY > 0) cameraY--;
                        if(last.posY > (cameraY + screenHeight) - 20 && cameraY + screenHeight + 10 < mapRows * 16) cameraY += 10;
                        if(last.posY > (cameraY + screenHeight) - 75 && cameraY + screenHeight + 3 < mapRows * 16) cameraY += 3;
                        if(last.posY > (cameraY + screenHeight) - 90 && cameraY + screenHeight + 1 < mapRows * 16) cameraY++;
                    }
                    for(int i = 0; i < actors.size(); i++)
                    {
                        Sprite s = (Sprite)actors.elementAt(i);
                        // The zone test uses half-open bounds around the zone's centre; a zone 32
                        // wide at posX 100 covers 84 to 115. The calls fire on every frame the
                        // sprite stays inside.
                        if((s.category == 3) && (s.triggerId != -1) && (last.posX >= s.posX - s.width / 2) && (last.posX < s.posX + s.width / 2) && (last.posY >= s.posY - s.height / 2) && (last.posY < s.posY + s.height / 2) && (s.holder == null) && (s.mode != 4))
                        {
                            Object[] params = { last, s };
                            runFunction(17, params);
                            runFunction(16, params);
                        }
                    }
                }
                // scroll the camera towards its target
                if(cursorX != -1)
                {
                    // Each axis moves by at most cameraSpeed and never overshoots: with speed 4, a
                    // move from 10 to 17 goes to 14 and then to 17, after which cursorX is reset
                    // to -1.
                    if(cameraX < cursorX) cameraX += Math.min(cameraSpeed, cursorX - cameraX);
                    if(cameraX > cursorX) cameraX -= Math.min(cameraSpeed, cameraX - cursorX);
                    if(cameraY < cursorY) cameraY += Math.min(cameraSpeed, cursorY - cameraY);
                    if(cameraY > cursorY) cameraY -= Math.min(cameraSpeed, cameraY - cursorY);
                    if((cursorX == cameraX) && (cursorY == cameraY)) cursorX = -1;
                }
            }
            repaint();
            serviceRepaints();
            long sleepMs;
            // Frames aim at 100 ms: the sleep is 100 minus the time since the last wake-up, but at
            // least 5. After 30 ms of work the sleep is 70 ms; after 120 ms it is 5.
            if(lastRenderTime == 0L) sleepMs = 100L;
            else
            {
                sleepMs = 100L - (System.currentTimeMillis() - lastRenderTime);
                if(sleepMs < 5L) sleepMs = 5L;
            }
            try
            {
                Thread.sleep(sleepMs);
            }
            catch(InterruptedException ie) { }
            // Taken after the sleep, so the next pass measures the time spent on update and
            // drawing.
            lastRenderTime = System.currentTimeMillis();

        }
    }
}
