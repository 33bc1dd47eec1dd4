/*
 * Runs the game's scripts. runScript reads one opcode byte at a time from buffer at pc and keeps
 * its operands on an Object stack. Stack values are Integer numbers, byte[] strings, Vector lists,
 * int[] code addresses and Sprite objects. Globals live in dataLists and each call frame's locals
 * live in their own Vector; opcode 47 pushes the caller's locals and return pc, and opcode 24 pops
 * them back. Opcode 46 dispatches numbered native functions that read and change the canvas fields
 * directly: sprites and mounts, the camera, the tile grid, the dialog queue, quest records and
 * effect counters. A top-level return leaves its value in lock, natives 79 and 98 stop the script
 * and save its state in suspendedScripts, and any thrown error ends the run silently.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the whole game state in fields that the script natives in runScript read and write
 * directly, with no accessor layer between them.
 */
public class GameCanvas extends Canvas implements Runnable {

    private static boolean isTrialStarted = false; // Tracks whether the trial version has started
    /**
     * Source for native 1. Sharing one generator keeps every script draw on the same sequence.
     */
    public final Random random;
    private int[] cellFlags;
    /**
     * Script bytecode. Each instruction is one opcode byte, followed by inline operands: signed
     * bytes, or values read through readShort and readInt.
     */
    private byte[] buffer;
    /**
     * Global variable table. Script slot numbers of 0 and up index it directly. Stores grow it
     * with null padding, and reads past its end yield null.
     */
    private Vector dataLists;
    /**
     * Receives the value of a top-level return (opcode 24 with one or no stack entries). Natives
     * 79 and 98 set it to null when they suspend the script.
     */
    private Object lock;
    /**
     * Offset of the next byte to decode in buffer. runScript sets it from its argument, and the
     * jump, call and return opcodes rewrite it.
     */
    private int pc;
    private final int turnLimit;
    private final int turnStep;
    /**
     * Set by native 96 after a map tile is rewritten.
     */
    private boolean bufferStale;
    private int hudHeight;
    private int cacheHeight;
    /**
     * Set to 0 each time native 98 queues a new choice prompt.
     */
    private int choiceIndex;
    private int cacheWidth;
    private int cacheY;
    private int cacheX;
    private int pointerTimer;
    /**
     * Set to 3 when native 61 switches the selection into mode 1.
     */
    private int candidateCount;
    private int dragDelta;
    private final int codeBack;
    private final int codeFire;
    private final int codeLeft;
    private final int rowCount;
    private final int gameWidth;
    private final int gameHeight;
    private final int levelWidth;
    private int scrollX;
    private int scrollY;
    private int frameTick;
    private int menuIndex;
    private int menuTop;
    private int menuSize;
    private Sprite[] sprites;
    private int[] actorSlotValues;
    private int eventCounter;
    private Vector messages;
    private boolean dirtyFlag;
    private boolean inStatus;
    private boolean gameOver;
    private boolean paused;
    private boolean needsRepaint;
    /**
     * Native 85 clears every entry once busyTimer drops back to exactly zero.
     */
    private boolean[] dirtyFlags;
    private boolean[] autoKeys;
    private int loadProgress;
    private int cooldown;
    private Sprite focusActor;
    private Sprite heldActor;
    private MIDlet midlet;
    private int charWidth;
    private int fontHeight;
    private Font font;
    private boolean debugMode;
    private int listChanged;
    private int brightnessMax;
    /**
     * Nesting count for natives 84 and 85. Only the decrement that lands on zero clears
     * dirtyFlags, so paired calls can be nested.
     */
    private int busyTimer;
    /**
     * Per-direction vertical step, indexed by a direction number such as sprite.direction. Natives
     * 68, 69 and 71 multiply it by a distance.
     */
    private int[] deltaY;
    /**
     * Per-direction horizontal step, paired index for index with deltaY.
     */
    private int[] deltaX;
    /**
     * Tile codes that native 96 flags with 1 in layerData when it writes them into a cell.
     */
    private int[] blockedTileCodes;
    /**
     * Native 93 writes -2 here, and native 94 writes the next state number. The value -10 is never
     * stored: it is turned into 0 along with a progress reset.
     */
    private int nextState;
    /**
     * One flag per map cell, at the same index as savedState. Native 96 sets it to 1 when the
     * cell's tile code is in blockedTileCodes and to 0 otherwise.
     */
    private int[] layerData;
    /**
     * Tile code per map cell in row-major order, at index column + row * mapCols. With mapCols 20,
     * column 3 of row 2 is index 43.
     */
    private int[] savedState;
    /**
     * Non-zero speed given to native 65; the camera then heads for cursorX/cursorY instead of
     * jumping there.
     */
    private int cameraSpeed;
    /**
     * Camera goal stored by native 65 for a gradual move, clamped the same way as cameraY.
     */
    private int cursorY;
    private int cursorX;
    /**
     * Top edge of the view in map pixels. Native 65 keeps it between 0 and mapRows * 16 -
     * screenHeight.
     */
    private int cameraY;
    /**
     * Left edge of the view in map pixels. Native 65 keeps it between 0 and mapCols * 16 -
     * screenWidth.
     */
    private int cameraX;
    private int screenHeight;
    private int screenWidth;
    private int mapRows;
    /**
     * Map width in tiles. The camera code treats each tile as 16 pixels wide.
     */
    private int mapCols;
    private int gameState;
    private int blockCount;
    private int bonusScore;
    public Image hoverImage;
    public Image overlayImage;
    public Button menuButton;
    public Button cancelButton;
    public Button actorTracker;
    public Button actionButton;
    public Image backgroundImage;
    /**
     * Selection mode written by native 61. Mode 1 gives every selected sprite speed 1, not just
     * the first.
     */
    private int currentMode;
    private String[] itemNames;
    private int[] actionFlags;
    private int[] itemCounts;
    private int[] itemPrices;
    /**
     * Sprites chosen by native 61. Entry 0 is the leader that the change events report.
     */
    private Sprite[] selectedSprites;
    private Vector colEntries;
    private Vector pendingTriggers;
    /**
     * Quest records, five entries each: name String, two String fields, the raw fourth argument,
     * and an Integer status that starts at 0 and becomes 1 on completion. Lookups step through it
     * by 5.
     */
    private Vector rawEntries;
    /**
     * List handed to scripts by native 47 and replaced wholesale by native 48. The effect natives
     * 80 to 82 and native 94 also work on it.
     */
    private Vector effectCounters;
    /**
     * Saved scripts, five entries per script in the order pending value, stack array, locals, sp,
     * pc.
     */
    private Vector suspendedScripts;
    /**
     * Every int[] code address made by native 73 is appended here as well as pushed.
     */
    private Vector returnAddresses;
    /**
     * Mixed queue of what scripts want shown: raw objects, Strings and String[] choice lists,
     * added in the order the natives run.
     */
    private Vector dialogQueue;
    public Vector npcs;
    public Vector items;
    public Vector frameSets = new Vector();

    // Executes script bytecode from the given offset. A script that stops with a pending
    // result leaves its stack, locals, stack pointer and pc in suspendedScripts.
    private final void runScript(Object[] stack, Vector locals, int sp, int pc) {
        // The loop runs until opcode 0, a top-level return, or native 79 or 98. Growing the stack
        // replaces the local array, so after growth the caller's array no longer matches; only a
        // suspension keeps the grown array.
        boolean running = true;
        Object pending = null;
        // A negative start offset returns at once and saves nothing.
        this.pc = pc;
        if (this.pc < 0) {
            return;
        }

        while (running) {
            try {
                // Opcodes with no case here, such as 23 and 30, fall to default and consume only
                // their own byte.
                switch (this.buffer[this.pc++]) {
                // Ends the script with no value and leaves lock unchanged.
                case 0:
                    running = false;
                    break;
                // Discards the top value without reading it.
                case 1:
                    --sp;
                    break;
                // Short conditional jump that keeps the tested value on the stack. The signed
                // offset counts from the byte after the operand: an opcode at 100 with offset 5
                // moves pc from 102 to 107.
                case 2: {
                    byte offset = this.buffer[this.pc++];
                    if (this.isTruthy(stack[sp - 1])) {
                        this.pc += offset;
                    }
                    break;
                }
                // Same short jump, taken when the top value is not truthy. The value stays on the
                // stack.
                case 3: {
                    byte offset = this.buffer[this.pc++];
                    if (!this.isTruthy(stack[sp - 1])) {
                        this.pc += offset;
                    }
                    break;
                }
                // Pops the container (top) and then the item, and pushes 0 when the item is found,
                // 1 when it is not. List entries match when compare returns 0. A byte[] container
                // matches on substring. Any other container type gives 1.
                case 4: {
                    --sp;
                    Object container = stack[sp];
                    --sp;
                    Object item = stack[sp];
                    int result = 1;
                    if (container instanceof Vector) {
                        Vector list = (Vector)container;

                        for (int k = 0; k < list.size(); ++k) {
                            if (this.compare(list.elementAt(k), item) == 0) {
                                result = 0;
                                break;
                            }
                        }
                    } else if (container instanceof byte[] && bytesToString(container).indexOf(bytesToString(item)) != -1) {
                        result = 0;
                    }

                    stack[sp++] = new Integer(result);
                    break;
                }
                // The positive form of opcode 4: pushes 1 when the item occurs in the list or
                // string, else 0.
                case 5: {
                    --sp;
                    Object container = stack[sp];
                    --sp;
                    Object item = stack[sp];
                    int result = 0;
                    if (container instanceof Vector) {
                        Vector list = (Vector)container;

                        for (int k = 0; k < list.size(); ++k) {
                            if (this.compare(list.elementAt(k), item) == 0) {
                                result = 1;
                                break;
                            }
                        }
                    } else if (container instanceof byte[] && bytesToString(container).indexOf(bytesToString(item)) != -1) {
                        result = 1;
                    }

                    stack[sp++] = new Integer(result);
                    break;
                }
                // Integer negation in place.
                case 6: {
                    --sp;
                    int negated = -((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(negated);
                    break;
                }
                // Logical not: pushes 0 for a truthy value and 1 otherwise.
                case 7: {
                    --sp;
                    int inverted = this.isTruthy(stack[sp]) ? 0 : 1;
                    stack[sp++] = new Integer(inverted);
                    break;
                }
                // Multiplies integers or repeats a sequence. If the top operand is not an Integer,
                // the two are swapped, so both count-first and count-last orders work. A list [a,
                // b] with count 3 gives six elements, and the bytes ab with count 2 give abab.
                // Other types push null.
                case 8: {
                    --sp;
                    Object right = stack[sp];
                    --sp;
                    Object left = stack[sp];
                    Object result = null;
                    if (!(right instanceof Integer)) {
                        Object swap = right;
                        right = left;
                        left = swap;
                    }

                    int count = ((Integer)right).intValue();
                    if (left instanceof Integer) {
                        result = new Integer(((Integer)left).intValue() * count);
                    } else if (left instanceof Vector) {
                        Vector list = (Vector)left;
                        Vector repeated = new Vector();

                        for (int n = 0; n < count; ++n) {
                            for (int k = 0; k < list.size(); ++k) {
                                repeated.addElement(list.elementAt(k));
                            }
                        }

                        result = repeated;
                    } else if (left instanceof byte[]) {
                        byte[] bytes = (byte[])left;
                        byte[] repeated = new byte[bytes.length * count];

                        for (int n = 0; n < count; ++n) {
                            System.arraycopy(bytes, 0, repeated, n * bytes.length, bytes.length);
                        }

                        result = repeated;
                    }

                    stack[sp++] = result;
                    break;
                }
                // Java integer division truncates toward zero, so -7 / 2 pushes -3. A zero divisor
                // throws, and the catch below ends the script.
                case 9: {
                    --sp;
                    int divisor = ((Integer)stack[sp]).intValue();
                    --sp;
                    int dividend = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(dividend / divisor);
                    break;
                }
                // An Integer left operand gives the Java remainder, whose sign follows the
                // dividend: -7 % 3 pushes -1. A byte[] left operand is a format string, filled
                // from the right operand, or from its elements if it is a list.
                case 10: {
                    --sp;
                    Object right = stack[sp];
                    --sp;
                    Object left = stack[sp];
                    Object result = null;
                    if (left instanceof Integer) {
                        result = new Integer(((Integer)left).intValue() % ((Integer)right).intValue());
                    } else if (left instanceof byte[]) {
                        byte[] format = (byte[])left;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Object[] formatArgs;
                        if (!(right instanceof Vector)) {
                            formatArgs = new Object[]{ right };
                        } else {
                            Vector list = (Vector)right;
                            formatArgs = new Object[list.size()];

                            for (int k = 0; k < list.size(); ++k) {
                                formatArgs[k] = list.elementAt(k);
                            }
                        }

                        int argIndex = 0;

                        // Byte 37 (ASCII percent) starts a directive. 37 37 writes one 37, d or D
                        // writes the next Integer argument in decimal, and s or S copies the next
                        // byte[] argument. Any other letter drops both bytes. Format %d/%d with
                        // list [3, 10] yields 3/10.
                        for (int k = 0; k < format.length; ++k) {
                            if (format[k] == 37) {
                                ++k;
                                if (format[k] == 37) {
                                    out.write(37);
                                } else {
                                    byte[] piece;
                                    if (format[k] != 68 && format[k] != 100) {
                                        if (format[k] == 83 || format[k] == 115) {
                                            try {
                                                piece = (byte[])formatArgs[argIndex++];
                                                out.write(piece);
                                            } catch (IOException e) {
                                            }
                                        }
                                    } else {
                                        piece = String.valueOf(((Integer)formatArgs[argIndex++]).intValue()).getBytes();

                                        try {
                                            out.write(piece);
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            } else {
                                out.write(format[k]);
                            }
                        }

                        out.close();
                        result = out.toByteArray();
                    }

                    stack[sp++] = result;
                    break;
                }
                // The type of the top operand picks the branch; the deeper operand always comes
                // first in the result. The bytes ab below cd give abcd, and two lists are joined
                // into a new Vector without changing either input.
                case 11: {
                    --sp;
                    Object right = stack[sp];
                    --sp;
                    Object left = stack[sp];
                    Object result = null;
                    if (right instanceof Integer) {
                        result = new Integer(((Integer)right).intValue() + ((Integer)left).intValue());
                    } else if (right instanceof Vector) {
                        Vector first = (Vector)left;
                        Vector second = (Vector)right;
                        Vector joined = new Vector();

                        for (int k = 0; k < first.size(); ++k) {
                            joined.addElement(first.elementAt(k));
                        }

                        for (int k = 0; k < second.size(); ++k) {
                            joined.addElement(second.elementAt(k));
                        }

                        result = joined;
                    } else if (right instanceof byte[]) {
                        byte[] tail = (byte[])right;
                        byte[] head = (byte[])left;
                        byte[] joined = new byte[tail.length + head.length];
                        System.arraycopy(head, 0, joined, 0, head.length);
                        System.arraycopy(tail, 0, joined, head.length, tail.length);
                        result = joined;
                    }

                    stack[sp++] = result;
                    break;
                }
                // Subtracts the top value from the one beneath it: pushing 9 then 4 leaves 5.
                case 12: {
                    --sp;
                    int subtrahend = ((Integer)stack[sp]).intValue();
                    --sp;
                    int minuend = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(minuend - subtrahend);
                    break;
                }
                // Pops the index, then the container. Negative indexes count from the end, so -1
                // on a list of 5 reads element 4. A byte[] yields a new one-byte array, so single
                // characters stay byte[] strings.
                case 13: {
                    --sp;
                    Object indexValue = stack[sp];
                    --sp;
                    Object container = stack[sp];
                    Object result = null;
                    if (container instanceof Vector) {
                        Vector list = (Vector)container;
                        int index = ((Integer)indexValue).intValue();
                        if (index < 0) {
                            index += list.size();
                        }

                        result = list.elementAt(index);
                    } else if (container instanceof byte[]) {
                        byte[] bytes = (byte[])container;
                        int index = ((Integer)indexValue).intValue();
                        if (index < 0) {
                            index += bytes.length;
                        }

                        result = new byte[]{ bytes[index] };
                    }

                    stack[sp++] = result;
                    break;
                }
                // Java masks the shift distance to its low five bits, so a shift of 33 acts as 1.
                case 14: {
                    --sp;
                    int shift = ((Integer)stack[sp]).intValue();
                    --sp;
                    int value = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(value << shift);
                    break;
                }
                // Arithmetic shift that keeps the sign: -8 shifted by 1 gives -4.
                case 15: {
                    --sp;
                    int shift = ((Integer)stack[sp]).intValue();
                    --sp;
                    int value = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(value >> shift);
                    break;
                }
                // Opcodes 16, 17 and 18 pop two ints and push their bitwise and, or and xor.
                case 16: {
                    --sp;
                    int right = ((Integer)stack[sp]).intValue();
                    --sp;
                    int left = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(left & right);
                    break;
                }
                case 17: {
                    --sp;
                    int right = ((Integer)stack[sp]).intValue();
                    --sp;
                    int left = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(left | right);
                    break;
                }
                case 18: {
                    --sp;
                    int right = ((Integer)stack[sp]).intValue();
                    --sp;
                    int left = ((Integer)stack[sp]).intValue();
                    stack[sp++] = new Integer(left ^ right);
                    break;
                }
                // Shallow copy: a new Vector or byte[] with the same elements, so objects inside a
                // list are shared. Any other value is popped and nothing is pushed.
                case 19: {
                    --sp;
                    Object source = stack[sp];
                    if (source instanceof Vector) {
                        Vector list = (Vector)source;
                        Vector copy = new Vector();

                        for (int k = 0; k < list.size(); ++k) {
                            copy.addElement(list.elementAt(k));
                        }

                        stack[sp++] = copy;
                        break;
                    }

                    if (source instanceof byte[]) {
                        byte[] bytes = (byte[])source;
                        byte[] copy = new byte[bytes.length];
                        System.arraycopy(bytes, 0, copy, 0, bytes.length);
                        stack[sp++] = copy;
                    }
                    break;
                }
                // Slice from start to the end. On a list of 5, start -2 becomes 3 and yields
                // elements 3 and 4.
                case 20: {
                    --sp;
                    int start = ((Integer)stack[sp]).intValue();
                    --sp;
                    Object source = stack[sp];
                    Object result = null;
                    if (source instanceof Vector) {
                        Vector list = (Vector)source;
                        if (start < 0) {
                            start += list.size();
                        }

                        Vector slice = new Vector();

                        for (int k = start; k < list.size(); ++k) {
                            slice.addElement(list.elementAt(k));
                        }

                        result = slice;
                    } else if (source instanceof byte[]) {
                        byte[] bytes = (byte[])source;
                        if (start < 0) {
                            start += bytes.length;
                        }

                        byte[] slice = new byte[bytes.length - start];
                        System.arraycopy(bytes, start, slice, 0, slice.length);
                        result = slice;
                    }

                    stack[sp++] = result;
                    break;
                }
                // Slice of the first end elements; a negative end counts from the end, so -1 on 5
                // elements keeps 4.
                case 21: {
                    --sp;
                    int end = ((Integer)stack[sp]).intValue();
                    --sp;
                    Object source = stack[sp];
                    Object result = null;
                    if (source instanceof Vector) {
                        Vector list = (Vector)source;
                        if (end < 0) {
                            end += list.size();
                        }

                        Vector slice = new Vector();

                        for (int k = 0; k < end; ++k) {
                            slice.addElement(list.elementAt(k));
                        }

                        result = slice;
                    } else if (source instanceof byte[]) {
                        byte[] bytes = (byte[])source;
                        if (end < 0) {
                            end += bytes.length;
                        }

                        byte[] slice = new byte[end];
                        System.arraycopy(bytes, 0, slice, 0, end);
                        result = slice;
                    }

                    stack[sp++] = result;
                    break;
                }
                // Pops end, start, then the source, and slices the half-open range. On 6 elements,
                // start 1 and end -1 (which becomes 5) yield elements 1 to 4.
                case 22: {
                    --sp;
                    int end = ((Integer)stack[sp]).intValue();
                    --sp;
                    int start = ((Integer)stack[sp]).intValue();
                    --sp;
                    Object source = stack[sp];
                    Object result = null;
                    if (source instanceof Vector) {
                        Vector list = (Vector)source;
                        if (start < 0) {
                            start += list.size();
                        }

                        if (end < 0) {
                            end += list.size();
                        }

                        Vector slice = new Vector();

                        for (int k = start; k < end; ++k) {
                            slice.addElement(list.elementAt(k));
                        }

                        result = slice;
                    } else if (source instanceof byte[]) {
                        byte[] bytes = (byte[])source;
                        if (start < 0) {
                            start += bytes.length;
                        }

                        if (end < 0) {
                            end += bytes.length;
                        }

                        byte[] slice = new byte[end - start];
                        System.arraycopy(bytes, start, slice, 0, end - start);
                        result = slice;
                    }

                    stack[sp++] = result;
                    break;
                }
                // With one or no stack entries, this is the top-level return: the top value goes
                // to lock and the run stops. Otherwise the top three entries are the frame that
                // opcode 47 left (caller locals, return address) plus the returned value, so a
                // function body must leave its stack balanced before returning.
                case 24:
                    if (sp <= 1) {
                        this.lock = stack[sp - 1];
                        running = false;
                    } else {
                        --sp;
                        Object returnValue = stack[sp];
                        --sp;
                        int[] returnAddress = (int[])stack[sp];
                        --sp;
                        Vector callerLocals = (Vector)stack[sp];
                        stack[sp++] = returnValue;
                        this.pc = returnAddress[0];
                        locals = callerLocals;
                    }
                    break;
                // Opcodes 25 and 26 are the 16-bit forms of 2 and 3: they branch on truthy or
                // falsy and keep the value on the stack.
                case 25: {
                    int offset = this.readShort();
                    if (this.isTruthy(stack[sp - 1])) {
                        this.pc += offset;
                    }
                    break;
                }
                case 26: {
                    int offset = this.readShort();
                    if (!this.isTruthy(stack[sp - 1])) {
                        this.pc += offset;
                    }
                    break;
                }
                // Stores into a variable named by a 16-bit slot. Slot -1 is local 0, -2 is local
                // 1, and so on, while 0 and up are globals. Storing to slot -3 with one local
                // grows the locals to three, with null at index 1.
                case 27: {
                    int slot = this.readShort();
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index > locals.size() - 1) {
                            locals.setSize(index + 1);
                        }

                        --sp;
                        locals.setElementAt(stack[sp], index);
                    } else {
                        if (slot > this.dataLists.size() - 1) {
                            this.dataLists.setSize(slot + 1);
                        }

                        --sp;
                        this.dataLists.setElementAt(stack[sp], slot);
                    }
                    break;
                }
                // Clears a variable to null. Slots past the end of either table are ignored rather
                // than grown.
                case 28: {
                    int slot = this.readShort();
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index < locals.size()) {
                            locals.setElementAt(null, index);
                        }
                    } else if (slot < this.dataLists.size()) {
                        this.dataLists.setElementAt(null, slot);
                    }
                    break;
                }
                // Pops a list and pushes its first count elements in order, growing the stack to
                // sp + count + 20 if needed. A non-list is popped and nothing is pushed.
                case 29: {
                    --sp;
                    Object source = stack[sp];
                    int count = this.readShort();
                    if (source instanceof Vector) {
                        Vector list = (Vector)source;
                        if (sp - 1 + count >= stack.length) {
                            Object[] grown = new Object[sp + count + 20];
                            System.arraycopy(stack, 0, grown, 0, sp);
                            stack = grown;
                        }

                        for (int k = 0; k < count; ++k) {
                            stack[sp++] = list.elementAt(k);
                        }
                    }
                    break;
                }
                case 31:
                    // The stack grows by 20 slots when it is nearly full. Only the first sp
                    // entries are copied.
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    // Pushes a full 32-bit integer literal.
                    stack[sp++] = new Integer(this.readInt());
                    break;
                // Loads a variable by 16-bit slot, using the same sign convention as opcode 27.
                // Unset or out-of-range slots push null instead of failing.
                case 32: {
                    int slot = this.readShort();
                    Object value;
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index < locals.size()) {
                            value = locals.elementAt(index);
                        } else {
                            value = null;
                        }
                    } else if (slot < this.dataLists.size()) {
                        value = this.dataLists.elementAt(slot);
                    } else {
                        value = null;
                    }

                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = value;
                    break;
                }
                // Collects the top count values into a new list, deepest first: stack ..., a, b, c
                // with count 3 becomes one entry [a, b, c].
                case 33: {
                    int count = this.readShort();
                    Vector list = new Vector();

                    for (int k = sp - count; k < sp; ++k) {
                        list.addElement(stack[k]);
                    }

                    sp -= count;
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = list;
                    break;
                }
                // Inline string literal: a 16-bit length followed by that many raw bytes. The
                // bytes are copied out and pc steps past them so they are not run as code.
                case 34: {
                    int length = this.readShort();
                    byte[] bytes = new byte[length];
                    System.arraycopy(this.buffer, this.pc, bytes, 0, length);
                    this.pc += length;
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = bytes;
                    break;
                }
                // Unconditional jump. The offset is added to pc as it stands after readShort
                // returns.
                case 35: {
                    int offset = this.readShort();
                    this.pc += offset;
                    break;
                }
                // Opcodes 36 and 37 pop the tested value, unlike 25 and 26, and branch on truthy
                // or falsy respectively.
                case 36: {
                    int offset = this.readShort();
                    --sp;
                    if (this.isTruthy(stack[sp])) {
                        this.pc += offset;
                    }
                    break;
                }
                case 37: {
                    int offset = this.readShort();
                    --sp;
                    if (!this.isTruthy(stack[sp])) {
                        this.pc += offset;
                    }
                    break;
                }
                // Unconditional jump by a signed byte, counted from the byte after the operand.
                case 38: {
                    byte offset = this.buffer[this.pc++];
                    this.pc += offset;
                    break;
                }
                // Pushes a 16-bit literal as an Integer.
                case 39:
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = new Integer(this.readShort());
                    break;
                // Opcodes 40 to 45 compare the deeper value with the top one, using the sign of
                // compare, and push 1 or 0 for less, greater, less-or-equal, greater-or-equal,
                // equal and not-equal.
                case 40: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order < 0 ? 1 : 0);
                    break;
                }
                case 41: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order > 0 ? 1 : 0);
                    break;
                }
                case 42: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order <= 0 ? 1 : 0);
                    break;
                }
                case 43: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order >= 0 ? 1 : 0);
                    break;
                }
                case 44: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order == 0 ? 1 : 0);
                    break;
                }
                case 45: {
                    int order = this.compare(stack[sp - 2], stack[sp - 1]);
                    sp -= 2;
                    stack[sp++] = new Integer(order != 0 ? 1 : 0);
                    break;
                }
                // Native call: a function number byte and a signed argument count. A negative
                // count -n-1 means n fixed arguments followed by a list whose elements are spread
                // onto the stack. A count of -3 with a 4-element list gives 2 + 4 = 6 arguments.
                case 46: {
                    byte function = this.buffer[this.pc++];
                    int argCount = this.buffer[this.pc++];
                    if (argCount < 0) {
                        --sp;
                        Object spread = stack[sp];
                        if (spread instanceof Vector) {
                            Vector list = (Vector)spread;
                            if (sp - 1 + list.size() >= stack.length) {
                                Object[] grown = new Object[sp + list.size() + 20];
                                System.arraycopy(stack, 0, grown, 0, sp);
                                stack = grown;
                            }

                            for (int k = 0; k < list.size(); ++k) {
                                stack[sp++] = list.elementAt(k);
                            }

                            argCount = -argCount - 1 + list.size();
                        }
                    }

                    // Arguments are copied in push order, so args[0] is the deepest. The arguments
                    // are then removed from the stack.
                    Object[] args = new Object[argCount];
                    System.arraycopy(stack, sp - argCount, args, 0, argCount);
                    sp -= argCount;
                    Object result = null;
                    switch (function) {
                    case 1:
                        // With no argument, returns a raw nextInt that can be negative. With a
                        // bound n, returns abs(nextInt) % n, which lies in 0 to n - 1 for positive
                        // n.
                        result = new Integer(argCount == 0 ? this.random.nextInt() : Math.abs(this.random.nextInt()) % ((Integer)args[0]).intValue());
                        break;
                    case 2:
                        // Absolute value of one Integer.
                        result = new Integer(Math.abs(((Integer)args[0]).intValue()));
                        break;
                    // Builds an integer list. One argument gives 0 to count - 1. Two or three give
                    // from, to and an optional step, and the loop ends when k passes to in the
                    // step's direction. From 10 to 0 by -3 yields 10, 7, 4, 1, and a step of 0
                    // yields an empty list.
                    case 5:
                        if (argCount == 1) {
                            int count = ((Integer)args[0]).intValue();
                            Vector range = new Vector();

                            for (int k = 0; k < count; ++k) {
                                range.addElement(new Integer(k));
                            }

                            result = range;
                        } else {
                            int step = 1;
                            if (argCount >= 3) {
                                step = ((Integer)args[2]).intValue();
                            }

                            int from = ((Integer)args[0]).intValue();
                            int to = ((Integer)args[1]).intValue();
                            Vector range = new Vector();

                            for (int k = from; step > 0 && k < to || step < 0 && k > to; k += step) {
                                range.addElement(new Integer(k));
                            }

                            result = range;
                        }
                        break;
                    // Length of a list, string or int[]. Other values push null.
                    case 10:
                        if (args[0] instanceof Vector) {
                            result = new Integer(((Vector)args[0]).size());
                        } else if (args[0] instanceof byte[]) {
                            result = new Integer(((byte[])args[0]).length);
                        } else if (args[0] instanceof int[]) {
                            result = new Integer(((int[])args[0]).length);
                        }
                        break;
                    // With several arguments, adds them all. With one argument, only a list is
                    // summed and any other single value yields 0.
                    case 15: {
                        int sum = 0;
                        if (argCount > 1) {
                            for (int k = 0; k < argCount; ++k) {
                                sum += ((Integer)args[k]).intValue();
                            }
                        } else if (args[0] instanceof Vector) {
                            Vector list = (Vector)args[0];

                            for (int k = 0; k < list.size(); ++k) {
                                sum += ((Integer)list.elementAt(k)).intValue();
                            }
                        }

                        result = new Integer(sum);
                        break;
                    }
                    // Appends to a list in place and pushes null.
                    case 16:
                        if (args[0] instanceof Vector) {
                            ((Vector)args[0]).addElement(args[1]);
                        }
                        break;
                    // Removes and returns an element, the last one by default. A negative index
                    // counts from the end.
                    case 17:
                        if (args[0] instanceof Vector) {
                            Vector list = (Vector)args[0];
                            int index = -1;
                            if (argCount == 2) {
                                index = ((Integer)args[1]).intValue();
                            }

                            if (index < 0) {
                                index += list.size();
                            }

                            result = list.elementAt(index);
                            list.removeElementAt(index);
                        }
                        break;
                    // Searches args[1] in the list between optional from (args[2]) and to
                    // (args[3]) bounds, each of which may be negative. Returns the first matching
                    // index or -1.
                    case 20:
                        if (args[0] instanceof Vector) {
                            Vector list = (Vector)args[0];
                            int from = 0;
                            if (argCount > 2) {
                                from = ((Integer)args[2]).intValue();
                            }

                            if (from < 0) {
                                from += list.size();
                            }

                            int to = list.size();
                            if (argCount > 3) {
                                to = ((Integer)args[3]).intValue();
                            }

                            if (to < 0) {
                                to += list.size();
                            }

                            int found = -1;

                            for (int k = from; k < to; ++k) {
                                if (this.compare(args[1], list.elementAt(k)) == 0) {
                                    found = k;
                                    break;
                                }
                            }

                            result = new Integer(found);
                        }
                        break;
                    // Counts matches: list elements equal under compare, or bytes equal to the
                    // first byte of the wanted string.
                    case 22: {
                        if (args[0] instanceof Vector) {
                            Vector list = (Vector)args[0];
                            int count = 0;

                            for (int k = 0; k < list.size(); ++k) {
                                if (this.compare(args[1], list.elementAt(k)) == 0) {
                                    ++count;
                                }
                            }

                            result = new Integer(count);
                        } else if (args[0] instanceof byte[]) {
                            byte[] bytes = (byte[])args[0];
                            byte[] wanted = (byte[])args[1];
                            int count = 0;

                            for (int k = 0; k < bytes.length; ++k) {
                                if (bytes[k] == wanted[0]) {
                                    ++count;
                                }
                            }

                            result = new Integer(count);
                        }
                        break;
                    }
                    // Builds a sprite from twelve integer arguments in constructor order and
                    // registers it with addSprite before returning it.
                    case 38:
                        result = new Sprite(this, ((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue(), ((Integer)args[5]).intValue(), ((Integer)args[6]).intValue(), ((Integer)args[7]).intValue(), ((Integer)args[8]).intValue(), ((Integer)args[9]).intValue(), ((Integer)args[10]).intValue(), ((Integer)args[11]).intValue());
                        this.addSprite((Sprite)result);
                        break;
                    // Returns a snapshot of fourteen sprite fields in a fixed order that scripts
                    // index by position. Changing the list does not change the sprite.
                    case 39: {
                        Sprite sprite = (Sprite)args[0];
                        Vector values = new Vector();
                        values.addElement(new Integer(sprite.id));
                        values.addElement(new Integer(sprite.flags));
                        values.addElement(new Integer(sprite.width));
                        values.addElement(new Integer(sprite.height));
                        values.addElement(new Integer(sprite.frameIndex));
                        values.addElement(new Integer(sprite.frameStart));
                        values.addElement(new Integer(sprite.frameEnd));
                        values.addElement(new Integer(sprite.zOrder));
                        values.addElement(new Integer(sprite.x));
                        values.addElement(new Integer(sprite.y));
                        values.addElement(new Integer(sprite.direction));
                        values.addElement(new Integer(sprite.offsetX));
                        values.addElement(new Integer(sprite.offsetY));
                        values.addElement(new Integer(sprite.speed));
                        result = values;
                        break;
                    }
                    case 40: {
                        Sprite sprite = (Sprite)args[0];
                        result = new Integer(sprite.zOrder);
                        break;
                    }
                    // Opcodes 41, 42 and 45 set a sprite field from an Integer. For 45, only the
                    // value 1 enables the sprite; any other value disables it.
                    case 41:
                        ((Sprite)args[0]).zOrder = ((Integer)args[1]).intValue();
                        break;
                    case 42:
                        ((Sprite)args[0]).rotation = ((Integer)args[1]).intValue();
                        break;
                    case 45:
                        ((Sprite)args[0]).enabled = ((Integer)args[1]).intValue() == 1;
                        break;
                    // Replaces the sprite's frame list with all arguments after the sprite.
                    case 46: {
                        Sprite sprite = (Sprite)args[0];
                        sprite.frames = new int[argCount - 1];

                        for (int k = 0; k < argCount - 1; ++k) {
                            sprite.frames[k] = ((Integer)args[k + 1]).intValue();
                        }
                        break;
                    }
                    // Natives 47 and 48 pass the counter list by reference, so changes a script
                    // makes to the returned Vector show up in effectCounters.
                    case 47:
                        result = this.effectCounters;
                        break;
                    case 48:
                        this.effectCounters = (Vector)args[0];
                        break;
                    // Moves a sprite unless both coordinates are -1. Its parent is shifted by the
                    // same delta, so a sprite at (10, 10) with a parent at (10, 20) moved to (15,
                    // 10) puts the parent at (15, 20). An optional fourth argument sets the
                    // direction even when the move is skipped.
                    case 49: {
                        Sprite sprite = (Sprite)args[0];
                        int newX = ((Integer)args[1]).intValue();
                        int newY = ((Integer)args[2]).intValue();
                        if (newX != -1 || newY != -1) {
                            if (sprite.parent != null) {
                                sprite.parent.x += newX - sprite.x;
                                sprite.parent.y += newY - sprite.y;
                            }

                            sprite.x = newX;
                            sprite.y = newY;
                            sprite.refresh();
                        }

                        if (argCount > 3) {
                            sprite.direction = ((Integer)args[3]).intValue();
                        }
                        break;
                    }
                    // Natives 50, 51 and 52 pass their arguments straight to the sprite's own
                    // methods.
                    case 50:
                        ((Sprite)args[0]).setAnimation(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
                        break;
                    case 51:
                        ((Sprite)args[0]).refresh();
                        break;
                    case 52:
                        ((Sprite)args[0]).reset();
                        break;
                    // Sets the frame range first, then calls reset, so the reset sees the new
                    // range.
                    case 53: {
                        Sprite sprite = (Sprite)args[0];
                        sprite.frameStart = ((Integer)args[1]).intValue();
                        sprite.frameEnd = ((Integer)args[2]).intValue();
                        sprite.reset();
                        break;
                    }
                    case 54: {
                        Sprite sprite = (Sprite)args[0];
                        sprite.offsetX = ((Integer)args[1]).intValue();
                        sprite.offsetY = ((Integer)args[2]).intValue();
                        break;
                    }
                    // Forwards an event code for a sprite, with the optional third argument as the
                    // other sprite or null.
                    case 55:
                        this.notifyEvent((Sprite)args[0], ((Integer)args[1]).intValue(), argCount == 2 ? null : (Sprite)args[2]);
                        break;
                    case 56:
                        ((Sprite)args[0]).speed = ((Integer)args[1]).intValue();
                        break;
                    case 60:
                        this.removeSprite((Sprite)args[0]);
                        break;
                    // Changes the selection. The old sprites lose their selected flag and the old
                    // leader is remembered. The first new sprite gets speed 1, and the others get
                    // 1 only in mode 1. If the mode or the leader changed, runFunction 5 and then
                    // 4 receive mode, leader, previous mode and previous leader.
                    case 61: {
                        int previousMode = this.currentMode;
                        if (this.selectedSprites != null && this.selectedSprites.length > 0) {
                            for (int k = 0; k < this.selectedSprites.length; ++k) {
                                this.selectedSprites[k].selected = false;
                            }
                        }

                        Sprite previousLeader;
                        if (this.selectedSprites != null && this.selectedSprites.length > 0) {
                            previousLeader = this.selectedSprites[0];
                        } else {
                            previousLeader = null;
                        }

                        this.currentMode = ((Integer)args[0]).intValue();
                        this.selectedSprites = new Sprite[argCount - 1];

                        for (int k = 0; k < argCount - 1; ++k) {
                            this.selectedSprites[k] = (Sprite)args[k + 1];
                        }

                        for (int k = 0; k < argCount - 1; ++k) {
                            this.selectedSprites[k].speed = k == 0 || this.currentMode == 1 ? 1 : 0;
                            this.selectedSprites[k].selected = true;
                        }

                        Sprite leader = this.selectedSprites.length > 0 ? this.selectedSprites[0] : null;
                        if (this.currentMode != previousMode || previousLeader != leader) {
                            Object[] eventArgs = new Object[]{ new Integer(this.currentMode), this.selectedSprites.length > 0 ? this.selectedSprites[0] : null, new Integer(previousMode), previousLeader };
                            this.runFunction(5, eventArgs);
                            this.runFunction(4, eventArgs);
                        }

                        if (this.currentMode == 1) {
                            this.candidateCount = 3;
                        }
                        break;
                    }
                    // Returns a plain Object[] holding the mode followed by the selected sprites.
                    // selectedSprites must already be set, or the length read throws.
                    case 62: {
                        Object[] selection = new Object[this.selectedSprites.length + 1];
                        selection[0] = new Integer(this.currentMode);

                        for (int k = 0; k < this.selectedSprites.length; ++k) {
                            selection[k + 1] = this.selectedSprites[k];
                        }

                        result = selection;
                        break;
                    }
                    // Queues a pair: the first argument as given, then the text as a String.
                    // Native 64 queues text alone.
                    case 63:
                        this.dialogQueue.addElement(args[0]);
                        this.dialogQueue.addElement(bytesToString(args[1]));
                        break;
                    case 64:
                        this.dialogQueue.addElement(bytesToString(args[0]));
                        break;
                    // Centres the view on a map point, clamped to the map's pixel size. With
                    // screenWidth 176 and mapCols 30 the largest left edge is 304; point x 300
                    // gives 212, and point x 20 gives -68, which clamps to 0. Speed 0 jumps there;
                    // any other speed stores the target and the speed.
                    case 65: {
                        int targetX = ((Integer)args[0]).intValue() - this.screenWidth / 2;
                        int targetY = ((Integer)args[1]).intValue() - this.screenHeight / 2;
                        if (targetX > this.mapCols * 16 - this.screenWidth) {
                            targetX = this.mapCols * 16 - this.screenWidth;
                        }

                        if (targetX < 0) {
                            targetX = 0;
                        }

                        if (targetY > this.mapRows * 16 - this.screenHeight) {
                            targetY = this.mapRows * 16 - this.screenHeight;
                        }

                        if (targetY < 0) {
                            targetY = 0;
                        }

                        int speed = ((Integer)args[2]).intValue();
                        if (speed == 0) {
                            this.cameraX = targetX;
                            this.cameraY = targetY;
                            if (this.cameraX > this.mapCols * 16 - this.screenWidth) {
                                this.cameraX = this.mapCols * 16 - this.screenWidth;
                            }

                            if (this.cameraX < 0) {
                                this.cameraX = 0;
                            }

                            if (this.cameraY > this.mapRows * 16 - this.screenHeight) {
                                this.cameraY = this.mapRows * 16 - this.screenHeight;
                            }

                            if (this.cameraY < 0) {
                                this.cameraY = 0;
                            }
                        } else {
                            this.cursorX = targetX;
                            this.cursorY = targetY;
                            this.cameraSpeed = speed;
                        }
                        break;
                    }
                    // With a null mount, detaches the rider. The parent's y is moved back by
                    // getSpriteFrame(rider), its lastChild moves to nextSibling, and oldParent
                    // records it. With a mount, attaches the rider and moves the mount's y down by
                    // the same amount. Detaching without a parent does nothing.
                    case 66: {
                        Sprite rider = (Sprite)args[0];
                        Sprite mount = (Sprite)args[1];
                        if (mount == null) {
                            if (rider.parent != null) {
                                rider.parent.y -= this.getSpriteFrame(rider);
                                rider.parent.nextSibling = rider.parent.lastChild;
                                rider.parent.lastChild = null;
                                rider.oldParent = rider.parent;
                                rider.parent = null;
                            }
                        } else {
                            rider.parent = mount;
                            mount.y += this.getSpriteFrame(rider);
                            mount.lastChild = rider;
                        }
                        break;
                    }
                    // Same detach as native 66, but without the parent check: the rider must have
                    // a parent, or the call throws and ends the script.
                    case 67: {
                        Sprite rider = (Sprite)args[0];
                        rider.parent.y -= this.getSpriteFrame(rider);
                        rider.parent.nextSibling = rider.parent.lastChild;
                        rider.parent.lastChild = null;
                        rider.oldParent = rider.parent;
                        rider.parent = null;
                        break;
                    }
                    // Starts a walk along the sprite's facing direction, with the step scaled by
                    // distance. The final frame is the fourth argument, or the sprite's frameEnd
                    // when only three are given.
                    case 68: {
                        Sprite sprite = (Sprite)args[0];
                        int distance = ((Integer)args[2]).intValue();
                        sprite.moveSteps(((Integer)args[1]).intValue(), this.deltaX[sprite.direction] * distance, this.deltaY[sprite.direction] * distance, argCount == 3 ? sprite.frameEnd : ((Integer)args[3]).intValue());
                        break;
                    }
                    // Point ahead of a sprite, or of explicit coordinates and a direction, with
                    // distance defaulting to 1. When deltaX[d] is k, x moves by k * distance.
                    case 69:
                        if (args[0] instanceof Sprite) {
                            Sprite sprite = (Sprite)args[0];
                            int distance = ((Integer)args[1]).intValue();
                            Vector position = new Vector();
                            position.addElement(new Integer(sprite.x + this.deltaX[sprite.direction] * distance));
                            position.addElement(new Integer(sprite.y + this.deltaY[sprite.direction] * distance));
                            result = position;
                        } else {
                            int startX = ((Integer)args[0]).intValue();
                            int startY = ((Integer)args[1]).intValue();
                            int direction = ((Integer)args[2]).intValue();
                            int distance = 1;
                            if (argCount > 3) {
                                distance = ((Integer)args[3]).intValue();
                            }

                            Vector position = new Vector();
                            position.addElement(new Integer(startX + this.deltaX[direction] * distance));
                            position.addElement(new Integer(startY + this.deltaY[direction] * distance));
                            result = position;
                        }
                        break;
                    // Area test as 1 or 0. With a sprite, its own size is used and the sprite
                    // itself is passed to isAreaFree; with four numbers, no sprite is passed.
                    case 70:
                        if (args[0] instanceof Sprite) {
                            Sprite sprite = (Sprite)args[0];
                            result = new Integer(this.isAreaFree(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), sprite.width, sprite.height, sprite) ? 1 : 0);
                        } else {
                            result = new Integer(this.isAreaFree(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue(), null) ? 1 : 0);
                        }
                        break;
                    // Asks clearDistance how far the sprite can go in the given direction up to a
                    // limit, and returns the resulting point.
                    case 71: {
                        Sprite sprite = (Sprite)args[0];
                        int direction = ((Integer)args[1]).intValue();
                        int distance = this.clearDistance(sprite, direction, ((Integer)args[2]).intValue());
                        Vector position = new Vector();
                        position.addElement(new Integer(sprite.x + this.deltaX[direction] * distance));
                        position.addElement(new Integer(sprite.y + this.deltaY[direction] * distance));
                        result = position;
                        break;
                    }
                    // Returns findMaxStep for the sprite's facing direction, capped by the given
                    // limit.
                    case 72: {
                        Sprite sprite = (Sprite)args[0];
                        int limit = ((Integer)args[1]).intValue();
                        result = new Integer(this.findMaxStep(sprite, sprite.direction, limit));
                        break;
                    }
                    // Turns an absolute offset into a code address that opcode 47 can call, and
                    // keeps a reference in returnAddresses.
                    case 73: {
                        int address = ((Integer)args[0]).intValue();
                        int[] entry = new int[]{ address };
                        result = entry;
                        this.returnAddresses.addElement(entry);
                        break;
                    }
                    case 74: {
                        Sprite sprite = (Sprite)args[0];
                        result = new Integer(sprite.id);
                        break;
                    }
                    case 75: {
                        Sprite sprite = (Sprite)args[0];
                        result = new Integer(sprite.frameIndex);
                        break;
                    }
                    case 76:
                        result = ((Sprite)args[0]).lastChild;
                        break;
                    case 77:
                        result = ((Sprite)args[0]).parent;
                        break;
                    case 78: {
                        Sprite sprite = (Sprite)args[0];
                        sprite.playAnimation(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), argCount == 3 ? sprite.frameEnd : ((Integer)args[3]).intValue());
                        break;
                    }
                    // Suspends the script. The result is -1 when no argument is given. Because
                    // pending is non-null, the state is saved after the loop.
                    case 79:
                        this.lock = null;
                        running = false;
                        if (argCount == 0) {
                            pending = new Integer(-1);
                        } else {
                            pending = args[0];
                        }
                        break;
                    // Natives 80, 81 and 82 add to, reduce and read an effect counter by id.
                    case 80:
                        this.addEffect(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
                        break;
                    case 81:
                        this.reduceEffect(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
                        break;
                    case 82:
                        result = new Integer(this.getEffectCount(((Integer)args[0]).intValue()));
                        break;
                    case 83: {
                        Sprite sprite = (Sprite)args[0];
                        result = new Integer(sprite.rotation);
                        break;
                    }
                    // Opcodes 84 and 85 raise and lower busyTimer. Only the lowering that reaches
                    // exactly zero clears all dirtyFlags; a count already below zero clears
                    // nothing.
                    case 84:
                        ++this.busyTimer;
                        break;
                    case 85:
                        --this.busyTimer;
                        if (this.busyTimer == 0) {
                            for (int k = 0; k < this.dirtyFlags.length; ++k) {
                                this.dirtyFlags[k] = false;
                            }
                        }
                        break;
                    // For a sprite, returns its active flag as 1 or 0. For a string, returns 1
                    // when a quest with that name exists and null when none does.
                    case 86:
                        if (args[0] instanceof Sprite) {
                            Sprite sprite = (Sprite)args[0];
                            result = new Integer(sprite.active ? 1 : 0);
                        } else if (args[0] instanceof byte[]) {
                            for (int k = 0; k < this.rawEntries.size(); k += 5) {
                                if (bytesToString(args[0]).equals(this.rawEntries.elementAt(k))) {
                                    result = new Integer(1);
                                    break;
                                }
                            }
                        }
                        break;
                    // Sets the sprite's state, then releases the images for its id if the sprite
                    // is now active.
                    case 88: {
                        Sprite sprite = (Sprite)args[0];
                        sprite.setState(((Integer)args[1]).intValue());
                        if (sprite.active) {
                            this.releaseImages(sprite.id);
                        }
                        break;
                    }
                    case 89:
                        result = ((Sprite)args[0]).oldParent;
                        break;
                    // Natives 89, 90 and 91 read the previous parent, read the saved sibling, or
                    // set the group number.
                    case 90:
                        result = ((Sprite)args[0]).nextSibling;
                        break;
                    case 91:
                        ((Sprite)args[0]).group = ((Integer)args[1]).intValue();
                        break;
                    // Runs a hit check from the sprite's position along its facing direction, with
                    // range 0 unless a second argument is given.
                    case 92: {
                        Sprite sprite = (Sprite)args[0];
                        int range = 0;
                        if (argCount >= 2) {
                            range = ((Integer)args[1]).intValue();
                        }

                        this.checkHitAlong(sprite.x, sprite.y, sprite.direction, range, sprite);
                        break;
                    }
                    case 93:
                        this.nextState = -2;
                        break;
                    // With no argument, moves to the next state number. Target -10 becomes state 0
                    // and also clears quests, effect counters and bonusScore.
                    case 94:
                        if (argCount == 0) {
                            this.nextState = this.gameState + 1;
                        } else {
                            this.nextState = ((Integer)args[0]).intValue();
                        }

                        if (this.nextState == -10) {
                            this.nextState = 0;
                            this.rawEntries.removeAllElements();
                            this.effectCounters.removeAllElements();
                            this.bonusScore = 0;
                        }
                        break;
                    // Reads a tile code, or -1 for a cell outside the grid.
                    case 95: {
                        int column = ((Integer)args[0]).intValue();
                        int row = ((Integer)args[1]).intValue();
                        if (column >= 0 && column < this.mapCols && row >= 0 && row < this.mapRows) {
                            result = new Integer(this.savedState[column + row * this.mapCols]);
                        } else {
                            result = new Integer(-1);
                        }
                        break;
                    }
                    // Writes a tile code. It updates actionButton and savedState, rechecks the
                    // cell's blocked flag against blockedTileCodes, and marks the buffer stale.
                    // Cells outside the grid are ignored completely.
                    case 96: {
                        int column = ((Integer)args[0]).intValue();
                        int row = ((Integer)args[1]).intValue();
                        int tile = ((Integer)args[2]).intValue();
                        if (column >= 0 && column < this.mapCols && row >= 0 && row < this.mapRows) {
                            this.actionButton.setValue(tile);
                            int cell = column + row * this.mapCols;
                            this.savedState[cell] = tile;
                            this.layerData[cell] = 0;

                            for (int k = 0; k < this.blockedTileCodes.length; ++k) {
                                if (this.blockedTileCodes[k] == this.savedState[cell]) {
                                    this.layerData[cell] = 1;
                                    break;
                                }
                            }

                            this.bufferStale = true;
                        }
                        break;
                    }
                    case 97:
                        this.releaseImages(((Integer)args[0]).intValue());
                        break;
                    // Queues the prompt followed by a String[] of the choices, then suspends with
                    // that array as the pending value.
                    case 98: {
                        this.dialogQueue.addElement(args[0]);
                        String[] choices = new String[argCount - 1];

                        for (int k = 0; k < argCount - 1; ++k) {
                            choices[k] = bytesToString(args[k + 1]);
                        }

                        this.dialogQueue.addElement(choices);
                        this.lock = null;
                        running = false;
                        pending = choices;
                        this.choiceIndex = 0;
                        break;
                    }
                    // Adds a quest record unless one with this name already exists, and queues an
                    // announcement built from the name. A duplicate is skipped with no message.
                    case 99: {
                        String questName = bytesToString(args[0]);

                        for (int k = 0; k < this.rawEntries.size(); k += 5) {
                            if (questName.equals(this.rawEntries.elementAt(k))) {
                                questName = null;
                                break;
                            }
                        }

                        if (questName != null) {
                            this.rawEntries.addElement(questName);
                            this.rawEntries.addElement(bytesToString(args[1]));
                            this.rawEntries.addElement(bytesToString(args[2]));
                            this.rawEntries.addElement(args[3]);
                            this.rawEntries.addElement(new Integer(0));
                            this.dialogQueue.addElement("获得新任务<" + bytesToString(args[0]) + ">!");
                        }
                        break;
                    }
                    // Marks the named quest done by setting its status entry (offset 4) to 1, and
                    // queues a message. An unknown name changes nothing.
                    case 100: {
                        String questName = bytesToString(args[0]);

                        for (int k = 0; k < this.rawEntries.size(); k += 5) {
                            if (questName.equals(this.rawEntries.elementAt(k))) {
                                this.dialogQueue.addElement("任务<" + bytesToString(args[0]) + ">完成!");
                                this.rawEntries.setElementAt(new Integer(1), k + 4);
                                break;
                            }
                        }
                        break;
                    }
                    // Returns the quest's status entry, 0 or 1, or null for an unknown name.
                    case 101: {
                        String questName = bytesToString(args[0]);

                        for (int k = 0; k < this.rawEntries.size(); k += 5) {
                            if (questName.equals(this.rawEntries.elementAt(k))) {
                                result = this.rawEntries.elementAt(k + 4);
                                break;
                            }
                        }
                        break;
                    }
                    // Unknown native numbers do nothing and push null.
                    default:
                        break;
                    }

                    // Every native pushes one result, null when it has none, so a script that
                    // ignores the result must discard it.
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = result;
                    break;
                }
                // Calls a script function, using the same negative-count spread rule as opcode 46.
                case 47: {
                    int argCount = this.buffer[this.pc++];
                    if (argCount < 0) {
                        --sp;
                        Object spread = stack[sp];
                        if (spread instanceof Vector) {
                            Vector list = (Vector)spread;
                            if (sp - 1 + list.size() >= stack.length) {
                                Object[] grown = new Object[sp + list.size() + 20];
                                System.arraycopy(stack, 0, grown, 0, sp);
                                stack = grown;
                            }

                            for (int k = 0; k < list.size(); ++k) {
                                stack[sp++] = list.elementAt(k);
                            }

                            argCount = -argCount - 1 + list.size();
                        }
                    }

                    // The callee address sits just below the arguments, as an int[] pushed by
                    // opcode 52, 53 or native 73. For a call with 2 arguments and sp 7, it is
                    // read from slot 4.
                    int[] target = (int[])stack[sp - argCount - 1];
                    // The arguments become the callee's locals 0 and up, so the first argument is
                    // slot -1.
                    Vector callerLocals = locals;
                    locals = new Vector();

                    for (int k = sp - argCount; k < sp; ++k) {
                        locals.addElement(stack[k]);
                    }

                    // Removes the arguments and the callee address, then pushes the caller's
                    // locals and the return pc, which is the layout opcode 24 unwinds. In the
                    // 2-argument, sp 7 case, sp drops to 4, the locals go to slot 4 and the return
                    // address to slot 5.
                    sp -= argCount + 1;
                    stack[sp++] = callerLocals;
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = new int[]{ this.pc };
                    this.pc = target[0];
                    break;
                }
                // Pushes a signed byte literal in the range -128 to 127.
                case 48:
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = new Integer(this.buffer[this.pc++]);
                    break;
                // Opcodes 49 and 50 pop the tested value and branch by a signed byte, on truthy or
                // falsy.
                case 49: {
                    byte offset = this.buffer[this.pc++];
                    --sp;
                    if (this.isTruthy(stack[sp])) {
                        this.pc += offset;
                    }
                    break;
                }
                case 50: {
                    byte offset = this.buffer[this.pc++];
                    --sp;
                    if (!this.isTruthy(stack[sp])) {
                        this.pc += offset;
                    }
                    break;
                }
                // Indexed store: pops the index, the container and then the value. In a byte[], an
                // Integer keeps only its low 8 bits (300 stores 44), and a byte[] value stores its
                // first byte.
                case 51: {
                    --sp;
                    Object indexValue = stack[sp];
                    --sp;
                    Object container = stack[sp];
                    --sp;
                    Object value = stack[sp];
                    if (container instanceof Vector) {
                        Vector list = (Vector)container;
                        int index = ((Integer)indexValue).intValue();
                        if (index < 0) {
                            index += list.size();
                        }

                        list.setElementAt(value, index);
                    } else if (container instanceof byte[]) {
                        byte[] bytes = (byte[])container;
                        int index = ((Integer)indexValue).intValue();
                        if (index < 0) {
                            index += bytes.length;
                        }

                        if (value instanceof Integer) {
                            bytes[index] = (byte)((Integer)value).intValue();
                        } else {
                            bytes[index] = ((byte[])value)[0];
                        }
                    }
                    break;
                }
                // Java evaluates readShort before it reads pc, so the address is relative to the
                // end of the operand.
                case 52:
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = new int[]{ this.readShort() + this.pc };
                    break;
                // Same as opcode 52 with a signed byte offset. The increment in buffer[pc++]
                // happens before pc is added.
                case 53:
                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = new int[]{ this.buffer[this.pc++] + this.pc };
                    break;
                // Opcodes 54, 55 and 56 are byte-slot forms of 32, 27 and 28, so they reach locals
                // 0 to 127 and globals 0 to 127.
                case 54: {
                    byte slot = this.buffer[this.pc++];
                    Object value;
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index < locals.size()) {
                            value = locals.elementAt(index);
                        } else {
                            value = null;
                        }
                    } else if (slot < this.dataLists.size()) {
                        value = this.dataLists.elementAt(slot);
                    } else {
                        value = null;
                    }

                    if (sp + 1 >= stack.length) {
                        Object[] grown = new Object[stack.length + 20];
                        System.arraycopy(stack, 0, grown, 0, sp);
                        stack = grown;
                    }

                    stack[sp++] = value;
                    break;
                }
                case 55: {
                    byte slot = this.buffer[this.pc++];
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index > locals.size() - 1) {
                            locals.setSize(index + 1);
                        }

                        --sp;
                        locals.setElementAt(stack[sp], index);
                    } else {
                        if (slot > this.dataLists.size() - 1) {
                            this.dataLists.setSize(slot + 1);
                        }

                        --sp;
                        this.dataLists.setElementAt(stack[sp], slot);
                    }
                    break;
                }
                case 56: {
                    byte slot = this.buffer[this.pc++];
                    if (slot < 0) {
                        int index = -slot - 1;
                        if (index < locals.size()) {
                            locals.setElementAt(null, index);
                        }
                    } else if (slot < this.dataLists.size()) {
                        this.dataLists.setElementAt(null, slot);
                    }
                    break;
                }
                // Skips inline bytes up to and including the next zero byte.
                case 57:
                    while (this.buffer[this.pc++] != 0) {
                    }
                    break;
                default:
                    break;
                }
            } catch (Throwable e) {
                return;
            }
        }

        // Only natives 79 and 98 set pending. The saved pc is just past the native call, and its
        // null result is already on the saved stack.
        if (pending != null) {
            this.suspendedScripts.addElement(pending);
            this.suspendedScripts.addElement(stack);
            this.suspendedScripts.addElement(locals);
            this.suspendedScripts.addElement(new Integer(sp));
            this.suspendedScripts.addElement(new Integer(this.pc));
        }
    }
}
