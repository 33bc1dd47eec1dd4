import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 游戏画面
public class GameScreen extends Canvas implements Runnable {
	public final Random random;
	
	public Vector actors = new Vector();
	public Vector enemies = new Vector();
	public Vector allies = new Vector();
	
	private Vector messages = new Vector();  //消息队列
	private Vector inventory = new Vector();
	/**
	 * A flat list in which each paused script adds five entries: returnObj, stack, locals, sp and
	 * pc.
	 */
	private Vector frames = new Vector(); // 暂停的脚本现场, 每项5个元素
	private Vector counters = new Vector();
	/**
	 * Each task takes five entries: the key, two strings, a value, then a status of 0 or 1.
	 */
	private Vector flagList = new Vector(); //任务记录, 每项5个元素
	private Vector effects = new Vector();

	private Actor[] mapCells;
	private int[] cellKinds = { 0, 1, 2, 0, 1, 2, 0, 0, 
			3, 3, 3, 3, 1, 1, 1 };
	private int[] directionFlags = { 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
			0x0, 0x10, 0x0, 0x0, 0x0, 0x10, 0x0, 0x0 };
	private int[] directionLevels = { 0, 0, 0, 1, 1, 1, 2, 3, 
			4, 5, 5, 6, 7, 8, 9 };

	private int flagA;
	public Image pictureImage = null;

	public SpriteSheet commandA;
	public SpriteSheet actorCounter;
	public SpriteSheet commandD;
	
	private int collectedCount = 0;
	private int screenState = -1;

	private int mapWidth = 0, mapHeight = 0;
	private int viewWidth, viewHeight;
	private int cameraX, cameraY;
	private int targetX, targetY; // panning destination if mode != 0
	private int mode; // panning mode, 0 = move the camera at once
	
	private int[] mapTiles, blockedCells; //地图块, 阻挡区域
	  

	private int selectedIndex = -1;
	private int[] dirX = { 0, 0, -1, 1 }; //向上,向下,向左,向右
	private int[] dirY = { -1, 1, 0, 0 };
	private int busyCount = 0;
	private int alpha = 255;
	private int flashLevel;
	private boolean canReset = false;

	private int fontHeight = font.getHeight();
	private int charWidth = font.stringWidth("啊"); 

	private MIDlet midlet;
	private int loadProgress = 0;
	private int ytt;
	
	private boolean[] dirtyFlags = new boolean[16];
	

	private int frameCount;
	private int pendingY;
	private int choice;
	private boolean bufferDirty;
	
	private int pc; // 程序计数器

	private Object result;
	private Vector catalogData; 
	private byte[] code; 
	

	// 脚本解释器: stack 为操作数栈, locals 为局部变量, sp 为下一个压栈位置, start 为起始地址
	private final void runScript(Object[] stack, Vector locals, int sp, int start) {
		// Runs bytecode from start until an end opcode, a top-level return, a pause or an
		// exception. When the stack fills, it is replaced by a larger copy. A caller's reference
		// can then go stale, so a resumed run must use the stack saved in frames.
		boolean running = true;
		
		Object returnObj = null; // 脚本暂停时的返回对象

		// A negative start runs nothing and saves no frame.
		pc = start;
		if (pc < 0) {
			return;
		}

		while (running) {
			try {
				switch (code[pc++]) {
				case 0: // 结束
					running = false;
					break;
				case 1: // 弹栈
					sp--;
					break;
				// Opcodes 2, 3, 25 and 26 only peek at the top and leave the tested value on the
				// stack. The popping forms are 36, 37, 49 and 50.
				case 2: { // 栈顶为真则跳转 (1字节偏移)
					// The offset is signed and relative to the byte after it. Offset -4 read at pc
					// 10 jumps to 11 - 4 = 7.
					byte annotation = code[pc++];
					if (isTruthy(stack[sp - 1])) {
						pc += annotation;
					}
					break;
				}
				case 3: { // 栈顶为假则跳转 (1字节偏移)
					byte annotation = code[pc++];
					if (!isTruthy(stack[sp - 1])) {
						pc += annotation;
					}
					break;
				}
				// Pushes 1 when b is not in c. Vector membership uses compareValues, while a byte
				// string needs b as a substring. Any other c counts as not containing b.
				case 4: { // 不包含
					Object c = stack[--sp];
					Object b = stack[--sp];
					int type = 1;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						for (int i = 0; i < tempList.size(); i++) {
							if (compareValues(tempList.elementAt(i), b) == 0) {
								type = 0;
								break;
							}
						}
					} else if (c instanceof byte[]
							&& bytesToString(c).indexOf(bytesToString(b)) != -1) {
						type = 0;
					}
					stack[sp++] = new Integer(type);
					break;
				}
				case 5: { // 包含
					Object c = stack[--sp];
					Object b = stack[--sp];
					int type = 0;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						for (int i = 0; i < tempList.size(); i++) {
							if (compareValues(tempList.elementAt(i), b) == 0) {
								type = 1;
								break;
							}
						}
					} else if (c instanceof byte[]
							&& bytesToString(c).indexOf(bytesToString(b)) != -1) {
						type = 1;
					}
					stack[sp++] = new Integer(type);
					break;
				}
				case 6: { // 取负
					int j = -((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(j);
					break;
				}
				case 7: { // 逻辑非
					int j = isTruthy(stack[--sp]) ? 0 : 1;
					stack[sp++] = new Integer(j);
					break;
				}
				// The Integer may be on either side; the swap puts the count in c. "ab" times 3
				// gives "ababab". A repeated Vector shares its elements instead of copying them.
				case 8: { // 乘法, 也用于重复数组和字符串
					Object c = stack[--sp];
					Object b = stack[--sp];
					if (!(c instanceof Integer)) {
						Object swap = c;
						c = b;
						b = swap;
					}
					int k = ((Integer) c).intValue();
					Object a;
					if (b instanceof Integer) {
						a = new Integer(((Integer) b).intValue() * k);
					} else if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						Vector tempList2 = new Vector();
						for (int j = 0; j < k; j++) {
							for (int i = 0; i < tempList.size(); i++) {
								tempList2.addElement(tempList.elementAt(i));
							}
						}
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] texts = new byte[str1.length * k];
						for (int j = 0; j < k; j++) {
							System.arraycopy(str1, 0, texts, j * str1.length, str1.length);
						}
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// The top value is the divisor. Pushing 7 then 2 gives 3, and Java truncates -7 /
				// 2 to -3.
				case 9: { // 除法
					int divisor = ((Integer) stack[--sp]).intValue();
					int dividend = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(dividend / divisor);
					break;
				}
				// The divisor or the format arguments are on top. %d needs an Integer and %s a
				// byte string. %% writes a percent sign, and any other letter after % is dropped
				// together with its %. A non-Vector argument is used as a one-item list, so "HP
				// %d/%d" with [5, 9] gives "HP 5/9".
				case 10: { // 取模, 或按 %d %s %% 格式化字符串
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (c instanceof Integer) {
						a = new Integer(((Integer) c).intValue() % ((Integer) b).intValue());
					} else if (c instanceof byte[]) {
						byte[] format = (byte[]) c;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						Object[] at; // arguments array
						if (!(b instanceof Vector)) {
							at = new Object[] { b };
						} else {
							Vector tempList = (Vector) b;
							at = new Object[tempList.size()];
							for (int i = 0; i < tempList.size(); i++) {
								at[i] = tempList.elementAt(i);
							}
						}
						int index = 0; // arguments array index
						for (int i = 0; i < format.length; i++) {
							if (format[i] == '%') {
								i++;
								if (format[i] == '%') {
									baos.write('%');
								} else if (format[i] == 'd' || format[i] == 'D') {
									byte[] n_bytes = String.valueOf(
											((Integer) at[index++]).intValue()).getBytes();
									try {
										baos.write(n_bytes);
									} catch (IOException e) {
									}
								} else if (format[i] == 's' || format[i] == 'S') {
									try {
										baos.write((byte[]) at[index++]);
									} catch (IOException e) {
									}
								}
							} else {
								baos.write(format[i]);
							}
						}
						baos.close();
						a = baos.toByteArray();
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 11: { // 加法, 也用于连接数组和字符串
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (b instanceof Integer) {
						a = new Integer(((Integer) b).intValue() + ((Integer) c).intValue());
					} else if (b instanceof Vector) {
						Vector tempList2 = (Vector) b;
						Vector tempList3 = (Vector) c;
						Vector tempList7 = new Vector();
						for (int i = 0; i < tempList2.size(); i++)
							tempList7.addElement(tempList2.elementAt(i));
						for (int i = 0; i < tempList3.size(); i++)
							tempList7.addElement(tempList3.elementAt(i));
						a = tempList7;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] str2 = (byte[]) c;
						byte[] texts = new byte[str1.length + str2.length];
						System.arraycopy(str2, 0, texts, 0, str2.length);
						System.arraycopy(str1, 0, texts, str2.length, str1.length);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// The deeper value is the left operand, as in the shift and bit opcodes. Pushing
				// 10 then 3 gives 7.
				case 12: { // 减法
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c - b);
					break;
				}
				// A negative index counts from the end once, so -1 on a size of 4 reads element 3.
				// Indexing a byte string gives a one-byte array, not an Integer.
				case 13: { // 下标取值
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += tempList.size();
						}
						a = tempList.elementAt(index);
					} else if (c instanceof byte[]) {
						byte[] str1 = (byte[]) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += str1.length;
						}
						a = new byte[] { str1[index] };
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 14: { // 左移
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c << b);
					break;
				}
				case 15: { // 右移
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c >> b);
					break;
				}
				case 16: { // 按位与
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c & b);
					break;
				}
				case 17: { // 按位或
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c | b);
					break;
				}
				case 18: { // 按位异或
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c ^ b);
					break;
				}
				// The copy is shallow. If the top is neither a Vector nor a byte string, it is
				// popped and nothing is pushed.
				case 19: { // 复制数组或字符串
					Object b = stack[--sp];
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						Vector tempList2 = new Vector();
						for (int i = 0; i < tempList.size(); i++) {
							tempList2.addElement(tempList.elementAt(i));
						}
						stack[sp++] = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] texts = new byte[str1.length];
						System.arraycopy(str1, 0, texts, 0, str1.length);
						stack[sp++] = texts;
					}
					break;
				}
				case 20: { // 切片 [mid:]
					int mid = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (mid < 0) {
							mid += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = mid; i < tempList.size(); i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (mid < 0) {
							mid += str1.length;
						}
						byte[] texts = new byte[str1.length - mid];
						System.arraycopy(str1, mid, texts, 0, texts.length);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 21: { // 切片 [:upper]
					int upper = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (upper < 0) {
							upper += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = 0; i < upper; i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (upper < 0) {
							upper += str1.length;
						}
						byte[] texts = new byte[upper];
						System.arraycopy(str1, 0, texts, 0, upper);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// Each bound wraps once if negative, so [1:-1] on 5 elements copies elements 1 to
				// 3.
				case 22: { // 切片 [x:y]
					int y = ((Integer) stack[--sp]).intValue();
					int x = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (x < 0) {
							x += tempList.size();
						}
						if (y < 0) {
							y += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = x; i < y; i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (x < 0) {
							x += str1.length;
						}
						if (y < 0) {
							y += str1.length;
						}
						byte[] texts = new byte[y - x];
						System.arraycopy(str1, x, texts, 0, y - x);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// With one value or fewer on the stack there is no saved caller, so this is a
				// top-level return: the value goes to result and the run ends. Otherwise [...,
				// caller locals, int[]{return pc}, value] becomes [..., value].
				case 24: { // 函数返回
					if (sp <= 1) {
						result = stack[sp - 1];
						running = false;
						break;
					}
					Object b = stack[--sp];
					int[] n = (int[]) stack[--sp];
					Vector callerLocals = (Vector) stack[--sp];
					stack[sp++] = b;
					pc = n[0];
					locals = callerLocals;
					break;
				}
				case 25: { // 栈顶为真则跳转 (2字节偏移)
					int annotation = readShort();
					if (isTruthy(stack[sp - 1])) {
						pc += annotation;
					}
					break;
				}
				case 26: { // 栈顶为假则跳转 (2字节偏移)
					int annotation = readShort();
					if (!isTruthy(stack[sp - 1])) {
						pc += annotation;
					}
					break;
				}
				// Negative indices address locals as -index - 1, so -1 is local 0 and -2 is local
				// 1. Non-negative indices address catalogData. Storing past the end grows the
				// vector, padding it with nulls.
				case 27: { // 保存变量 (2字节索引), 负数为局部变量
					int index = readShort();
					if (index < 0) {
						index = -index - 1;
						if (index > locals.size() - 1) {
							locals.setSize(index + 1);
						}
						locals.setElementAt(stack[--sp], index);
					} else {
						if (index > catalogData.size() - 1) {
							catalogData.setSize(index + 1);
						}
						catalogData.setElementAt(stack[--sp], index);
					}
					break;
				}
				// Clearing past the end does nothing and does not grow the vector.
				case 28: { // 清空变量 (2字节索引)
					int index = readShort();
					if (index < 0) {
						index = -index - 1;
						if (index < locals.size()) {
							locals.setElementAt(null, index);
						}
					} else {
						if (index < catalogData.size()) {
							catalogData.setElementAt(null, index);
						}
					}
					break;
				}
				// Pushes the first argc elements of the popped array. If the popped value is not a
				// Vector, it is dropped and nothing is pushed, but the count is still consumed.
				case 29: { // 展开数组到栈上
					Object b = stack[--sp];
					int argc = readShort();
					if (b instanceof Vector) {
						Vector array = (Vector) b;
						// Grows once to fit all argc elements plus 20 spare slots.
						if (sp - 1 + argc >= stack.length) { // increase stack size
							Object[] arrayH = new Object[sp + argc + 20];
							System.arraycopy(stack, 0, arrayH, 0, sp);
							stack = arrayH;
						}
						for (int i = 0; i < argc; i++) {
							stack[sp++] = array.elementAt(i);
						}
					}
					break;
				}
				case 31: // 压入4字节整数
					// Growth keeps at least one free slot after the push and adds 20 slots each
					// time.
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayB = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayB, 0, sp);
						stack = arrayB;
					}
					stack[sp++] = new Integer(readInt());
					break;
				case 32: { // 读取变量 (2字节索引), 负数为局部变量
					int index = readShort();
					Object b;
					if (index < 0) {
						index = -index - 1;
						if (index < locals.size()) {
							b = locals.elementAt(index);
						} else {
							b = null;
						}
					} else if (index < catalogData.size()) {
						b = catalogData.elementAt(index);
					} else {
						b = null;
					}
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayE = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayE, 0, sp);
						stack = arrayE;
					}
					stack[sp++] = b;
					break;
				}
				// Packs the top count values, deepest first. Pushing 1, 2, 3 with count 3 gives
				// [1, 2, 3].
				case 33: { // 由栈顶元素组成数组
					int count = readShort();
					Vector tempList2 = new Vector();
					for (int i = sp - count; i < sp; i++)
						tempList2.addElement(stack[i]);
					sp -= count;
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayj = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayj, 0, sp);
						stack = arrayj;
					}
					stack[sp++] = tempList2;
					break;
				}
				// The string bytes follow the length inline, and pc moves past them.
				case 34: { // 压入字符串
					int length = readShort();
					byte[] a = new byte[length];
					System.arraycopy(code, pc, a, 0, length);
					pc += length;
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayC = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayC, 0, sp);
						stack = arrayC;
					}
					stack[sp++] = a;
					break;
				}
				case 35: { // 无条件跳转 (2字节偏移)
					int annotation = readShort();
					pc += annotation;
					break;
				}
				case 36: { // 弹栈, 为真则跳转 (2字节偏移)
					int annotation = readShort();
					sp--;
					if (isTruthy(stack[sp])) {
						pc += annotation;
					}
					break;
				}
				case 37: { // 弹栈, 为假则跳转 (2字节偏移)
					int annotation = readShort();
					sp--;
					if (!isTruthy(stack[sp])) {
						pc += annotation;
					}
					break;
				}
				case 38: { // 无条件跳转 (1字节偏移)
					byte annotation = code[pc++];
					pc += annotation;
					break;
				}
				case 39: // 压入2字节整数
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayE = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayE, 0, sp);
						stack = arrayE;
					}
					stack[sp++] = new Integer(readShort());
					break;
				// The deeper value is the left operand. Each comparison replaces both values with
				// 1 or 0.
				case 40: { // <
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j < 0 ? 1 : 0);
					break;
				}
				case 41: { // >
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j > 0 ? 1 : 0);
					break;
				}
				case 42: { // <=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j <= 0 ? 1 : 0);
					break;
				}
				case 43: { // >=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j >= 0 ? 1 : 0);
					break;
				}
				case 44: { // ==
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j == 0 ? 1 : 0);
					break;
				}
				case 45: { // !=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j != 0 ? 1 : 0);
					break;
				}
				case 46: { // 调用内建函数
					byte opCode = code[pc++];
					// argc is a signed byte. A negative value means the last argument is an array
					// to spread, with -argc - 1 fixed arguments before it. Byte -3 with a
					// 4-element array gives 2 + 4 = 6 arguments.
					int argc = code[pc++];
					if (argc < 0) {
						// 最后一个参数为数组时展开
						sp--;
						Object packed = stack[sp];
						if (packed instanceof Vector) {
							Vector array = (Vector) packed;
							if (sp - 1 + array.size() >= stack.length) { // increase stack size
								Object[] arrayH = new Object[sp + array.size() + 20];
								System.arraycopy(stack, 0, arrayH, 0, sp);
								stack = arrayH;
							}
							for (int i = 0; i < array.size(); i++) {
								stack[sp++] = array.elementAt(i);
							}
							argc = -argc - 1 + array.size();
						}
					}

					// Arguments are copied in push order, so args[0] is the one pushed first.
					Object[] args = new Object[argc];
					System.arraycopy(stack, sp - argc, args, 0, argc);
					sp -= argc;

					Object a = null; // return object

					switch (opCode) {
					// With no argument the full int range is returned, negatives included.
					// Otherwise Math.abs of the draw is reduced modulo args[0].
					case 1: // 随机数
						a = new Integer(argc == 0 ? random.nextInt()
								: Math.abs(random.nextInt()) % ((Integer) args[0]).intValue());
						break;
					case 2: // 绝对值
						a = new Integer(Math.abs(((Integer) args[0]).intValue()));
						break;
					// With one argument the list runs 0 to n-1. Otherwise it stops at to in the
					// step's direction, so (5, 0, -2) gives [5, 3, 1]. A step of 0 gives an empty
					// list.
					case 5: { // range
						if (argc == 1) {
							int count = ((Integer) args[0]).intValue();
							Vector tempList2 = new Vector();
							for (int i5 = 0; i5 < count; i5++)
								tempList2.addElement(new Integer(i5));
							a = tempList2;
							break;
						}
						int step = 1;
						if (argc >= 3)
							step = ((Integer) args[2]).intValue();
						int from = ((Integer) args[0]).intValue();
						int to = ((Integer) args[1]).intValue();
						Vector tempList2 = new Vector();
						for (int k = from; (step > 0 && k < to) || (step < 0 && k > to); k += step) {
							tempList2.addElement(new Integer(k));
						}
						a = tempList2;
						break;
					}
					case 10: // size
						if (args[0] instanceof Vector) {
							a = new Integer(((Vector) args[0]).size());
						} else if (args[0] instanceof byte[]) {
							a = new Integer(((byte[]) args[0]).length);
						} else if (args[0] instanceof int[]) {
							a = new Integer(((int[]) args[0]).length);
						}
						break;
					case 15: { // sum
						int j;
						if (argc > 1) {
							j = 0;
							for (int i5 = 0; i5 < argc; i5++)
								j += ((Integer) args[i5]).intValue();
						} else if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							j = 0;
							for (int i5 = 0; i5 < array.size(); i5++)
								j += ((Integer) array.elementAt(i5)).intValue();
						} else {
							j = 0;
						}
						a = new Integer(j);
						break;
					}
					case 16: // append
						if (args[0] instanceof Vector)
							((Vector) args[0]).addElement(args[1]);
						break;
					// Without an index it removes and returns the last element. A negative index
					// wraps once.
					case 17: // pop
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int i = (argc == 2 ? ((Integer) args[1]).intValue() : -1);
							if (i < 0)
								i += array.size();
							a = array.elementAt(i);
							array.removeElementAt(i);
						}
						break;
					// The optional start and end bounds wrap once if negative. The result is -1
					// when the value is not found.
					case 20: // index
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int x = (argc > 2 ? ((Integer) args[2]).intValue() : 0);
							if (x < 0)
								x += array.size();
							int y = (argc > 3 ? ((Integer) args[3]).intValue() : array.size());
							if (y < 0)
								y += array.size();
							int i = -1;
							for (; x < y; x++) {
								if (compareValues(args[1], array.elementAt(x)) == 0) {
									i = x;
									break;
								}
							}
							a = new Integer(i);
						}
						break;
					case 22: // count
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int i = 0;
							for (int i5 = 0; i5 < array.size(); i5++) {
								if (compareValues(args[1], array.elementAt(i5)) == 0) {
									i++;
								}
							}
							a = new Integer(i);
						} else if (args[0] instanceof byte[]) {
							byte[] str1 = (byte[]) args[0];
							byte[] str2 = (byte[]) args[1];
							int i = 0;
							for (int i5 = 0; i5 < str1.length; i5++) {
								if (str1[i5] == str2[0]) {
									i++;
								}
							}
							a = new Integer(i);
						}
						break;
					case 38: // 新建精灵
						a = new Actor(this, ((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								((Integer) args[3]).intValue(),
								((Integer) args[4]).intValue(),
								((Integer) args[5]).intValue(),
								((Integer) args[6]).intValue(),
								((Integer) args[7]).intValue(),
								((Integer) args[8]).intValue(),
								((Integer) args[9]).intValue(),
								((Integer) args[10]).intValue(),
								((Integer) args[11]).intValue());
						addSubObject((Actor) a);
						break;
					// The 14 values are in a fixed order, and scripts read them by position.
					case 39: { // 精灵属性列表
						Actor item = (Actor) args[0];
						Vector array = new Vector();
						array.addElement(new Integer(item.animIndex));
						array.addElement(new Integer(item.type));
						array.addElement(new Integer(item.width));
						array.addElement(new Integer(item.height));
						array.addElement(new Integer(item.role));
						array.addElement(new Integer(item.moveMode));
						array.addElement(new Integer(item.speed));
						array.addElement(new Integer(item.initialX));
						array.addElement(new Integer(item.posX));
						array.addElement(new Integer(item.posY));
						array.addElement(new Integer(item.direction));
						array.addElement(new Integer(item.pose));
						array.addElement(new Integer(item.frameSet));
						array.addElement(new Integer(item.priority));
						a = array;
						break;
					}
					case 40:
						a = new Integer(((Actor) args[0]).initialX);
						break;
					case 41:
						((Actor) args[0]).initialX = ((Integer) args[1]).intValue();
						break;
					case 42:
						((Actor) args[0]).actionIndex = ((Integer) args[1]).intValue();
						break;
					case 45:
						((Actor) args[0]).stationary = (((Integer) args[1]).intValue() == 1);
						break;
					case 46: { // 设置路径点
						Actor item = (Actor) args[0];
						item.pathPoints = new int[argc - 1];
						for (int i5 = 0; i5 < (argc - 1); i5++) {
							item.pathPoints[i5] = ((Integer) args[i5 + 1]).intValue();
						}
						break;
					}
					case 47:
						a = counters;
						break;
					case 48:
						counters = (Vector) args[0];
						break;
					// If x and y are both -1, the position is kept and only the direction may
					// change. An attached parent moves by the same delta, so the pair keeps its
					// offset.
					case 49: { // 设置精灵位置和方向
						Actor item = (Actor) args[0];
						int x = ((Integer) args[1]).intValue();
						int y = ((Integer) args[2]).intValue();
						if (x != -1 || y != -1) {
							if (item.parent != null) {
								item.parent.posX += x - item.posX;
								item.parent.posY += y - item.posY;
							}
							item.posX = x;
							item.posY = y;
							item.idle();
						}
						if (argc > 3) {
							item.direction = ((Integer) args[3]).intValue();
						}
						bufferDirty = true;
						break;
					}
					case 50:
						((Actor) args[0]).moveTo(((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue());
						break;
					case 51:
						((Actor) args[0]).idle();
						break;
					case 52:
						((Actor) args[0]).followPath();
						break;
					case 53: {
						Actor item = (Actor) args[0];
						item.moveMode = ((Integer) args[1]).intValue();
						item.speed = ((Integer) args[2]).intValue();
						item.followPath();
						break;
					}
					case 54: {
						Actor item = (Actor) args[0];
						item.pose = ((Integer) args[1]).intValue();
						item.frameSet = ((Integer) args[2]).intValue();
						break;
					}
					case 55:
						applyActorCommand((Actor) args[0], ((Integer) args[1]).intValue(),
								argc == 2 ? null : (Actor) args[2]);
						break;
					case 56:
						((Actor) args[0]).priority = ((Integer) args[1]).intValue();
						break;
					case 60:
						removeSubObject((Actor) args[0]);
						break;
					// Old members lose ready before the new list is set, so members kept in the
					// new party end up ready again. With flagA 1 every member gets priority 1;
					// otherwise only the first does. Events 5 then 4 fire only when the mode or
					// the first member changes, with the new mode, new first member, old mode and
					// old first member as arguments.
					case 61: { // 设置队伍
						int i0 = flagA;
						if (mapCells != null && mapCells.length > 0) {
							for (int i5 = 0; i5 < mapCells.length; i5++)
								mapCells[i5].ready = false;
						}
						Actor item;
						if (mapCells != null && mapCells.length > 0) {
							item = mapCells[0];
						} else {
							item = null;
						}
						flagA = ((Integer) args[0]).intValue();
						mapCells = new Actor[argc - 1];
						for (int i5 = 0; i5 < argc - 1; i5++)
							mapCells[i5] = (Actor) args[i5 + 1];
						for (int i5 = 0; i5 < argc - 1; i5++) {
							mapCells[i5].priority = (i5 != 0 && flagA != 1 ? 0 : 1);
							mapCells[i5].ready = true;
						}
						Actor item2 = (mapCells.length > 0 ? mapCells[0] : null);
						if (flagA != i0 || item != item2) {
							Object[] eventArgs = new Object[4];
							eventArgs[0] = new Integer(flagA);
							eventArgs[1] = (mapCells.length > 0 ? mapCells[0] : null);
							eventArgs[2] = new Integer(i0);
							eventArgs[3] = item;
							invoke(5, eventArgs);
							invoke(4, eventArgs);
						}
						if (flagA == 1)
							pendingY = 3;
						bufferDirty = true;
						break;
					}
					// Returns an Object[] holding the mode, then the members.
					case 62: { // 获取队伍
						Object[] party = new Object[mapCells.length + 1];
						party[0] = new Integer(flagA);
						for (int i5 = 0; i5 < mapCells.length; i5++)
							party[i5 + 1] = mapCells[i5];
						a = party;
						break;
					}
					case 63:
						messages.addElement(args[0]);
						messages.addElement(bytesToString(args[1]));
						break;
					case 64:
						messages.addElement(bytesToString(args[0]));
						break;
					// Centres on the given point and clamps to 0..mapWidth * 16 - viewWidth. The
					// lower clamp runs last, so 0 wins when the map is narrower than the view. For
					// example, with viewWidth 176, mapWidth 20 and x 300, 300 - 88 = 212 is
					// clamped to 320 - 176 = 144. A nonzero mode stores a target instead of moving
					// the camera.
					case 65: { // 移动镜头
						int x = ((Integer) args[0]).intValue() - viewWidth / 2;
						int y = ((Integer) args[1]).intValue() - viewHeight / 2;
						if (x > mapWidth * 16 - viewWidth)
							x = mapWidth * 16 - viewWidth;
						if (x < 0)
							x = 0;
						if (y > mapHeight * 16 - viewHeight)
							y = mapHeight * 16 - viewHeight;
						if (y < 0)
							y = 0;
						int i = ((Integer) args[2]).intValue();
						if (i == 0) {
							cameraX = x;
							cameraY = y;
							if (cameraX > mapWidth * 16 - viewWidth)
								cameraX = mapWidth * 16 - viewWidth;
							if (cameraX < 0)
								cameraX = 0;
							if (cameraY > mapHeight * 16 - viewHeight)
								cameraY = mapHeight * 16 - viewHeight;
							if (cameraY < 0)
								cameraY = 0;
						} else {
							targetX = x;
							targetY = y;
							mode = i;
						}
						break;
					}
					// Attaching adds getSpriteWidth(item) to the parent's posY and links the item
					// as chainNext. Detaching undoes that shift, moves chainNext to tail and keeps
					// the old parent in prev. A null second argument detaches.
					case 66: { // 挂接或解除挂接
						Actor item = (Actor) args[0];
						Actor item2 = (Actor) args[1];
						if (item2 == null) {
							if (item.parent != null) {
								item.parent.posY -= getSpriteWidth(item);
								item.parent.tail = item.parent.chainNext;
								item.parent.chainNext = null;
								item.prev = item.parent;
								item.parent = null;
							}
						} else {
							item.parent = item2;
							item2.posY += getSpriteWidth(item);
							item2.chainNext = item;
						}
						break;
					}
					// Requires a parent; with none the access throws and the script ends.
					case 67: { // 解除挂接
						Actor item = (Actor) args[0];
						item.parent.posY -= getSpriteWidth(item);
						item.parent.tail = item.parent.chainNext;
						item.parent.chainNext = null;
						item.prev = item.parent;
						item.parent = null;
						break;
					}
					case 68: {
						Actor item = (Actor) args[0];
						int i0 = ((Integer) args[2]).intValue();
						item.approach(((Integer) args[1]).intValue(),
								dirX[item.direction] * i0, dirY[item.direction] * i0,
								(argc == 3 ? item.speed : ((Integer) args[3]).intValue()));
						break;
					}
					// Takes either an actor and a step count, or x, y, a direction and an optional
					// count that defaults to 1.
					case 69: { // 沿方向前进若干格后的位置
						if (args[0] instanceof Actor) {
							Actor item = (Actor) args[0];
							int i0 = ((Integer) args[1]).intValue();
							Vector tempList2 = new Vector();
							tempList2.addElement(new Integer(item.posX + dirX[item.direction] * i0));
							tempList2.addElement(new Integer(item.posY + dirY[item.direction] * i0));
							a = tempList2;
							break;
						}
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						int i = ((Integer) args[2]).intValue();
						int i0 = (argc > 3 ? ((Integer) args[3]).intValue() : 1);
						Vector tempList2 = new Vector();
						tempList2.addElement(new Integer(x + dirX[i] * i0));
						tempList2.addElement(new Integer(y + dirY[i] * i0));
						a = tempList2;
						break;
					}
					// With an actor, its width and height are used and the actor is passed to
					// canPlace. Otherwise the arguments are x, y, width and height.
					case 70: // 能否放置
						if (args[0] instanceof Actor) {
							Actor item = (Actor) args[0];
							a = new Integer(canPlace(((Integer) args[1]).intValue(),
									((Integer) args[2]).intValue(),
									item.width, item.height, item) ? 1 : 0);
							break;
						}
						a = new Integer(canPlace(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								((Integer) args[3]).intValue(), null) ? 1 : 0);
						break;
					case 71: {
						Actor item = (Actor) args[0];
						int i = ((Integer) args[1]).intValue();
						int i0 = freeDistance(item, i, ((Integer) args[2]).intValue());
						Vector tempList2 = new Vector();
						tempList2.addElement(new Integer(item.posX + dirX[i] * i0));
						tempList2.addElement(new Integer(item.posY + dirY[i] * i0));
						a = tempList2;
						break;
					}
					case 72: {
						Actor item = (Actor) args[0];
						a = new Integer(countPushSteps(item, item.direction,
								((Integer) args[1]).intValue()));
						break;
					}
					case 73: {
						// The same array is both returned and kept in inventory.
						int[] slot = new int[] { ((Integer) args[0]).intValue() };
						a = slot;
						inventory.addElement(slot);
						break;
					}
					case 74:
						a = new Integer(((Actor) args[0]).animIndex);
						break;
					case 75:
						a = new Integer(((Actor) args[0]).role);
						break;
					case 76:
						a = ((Actor) args[0]).chainNext;
						break;
					case 77:
						a = ((Actor) args[0]).parent;
						break;
					case 78: {
						Actor item = (Actor) args[0];
						item.fleeFrom(((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								(argc == 3 ? item.speed : ((Integer) args[3]).intValue()));
						break;
					}
					// The builtin still goes on to push its null result, so the saved sp counts
					// that slot and the saved pc points past this instruction. With no argument
					// the pause token is -1.
					case 79: // 暂停脚本
						result = null;
						running = false;
						if (argc == 0) {
							returnObj = new Integer(-1);
							break;
						}
						returnObj = args[0];
						break;
					case 80:
						addCounterEvent(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue());
						break;
					case 81:
						removeCounterEvent(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue());
						break;
					case 82:
						a = new Integer(getCounterEvent(((Integer) args[0]).intValue()));
						break;
					case 83:
						a = new Integer(((Actor) args[0]).actionIndex);
						break;
					case 84:
						busyCount++;
						break;
					// busyCount counts nested begin and end calls. The dirty flags are cleared
					// only when it drops to exactly zero.
					case 85:
						busyCount--;
						if (busyCount == 0)
							for (int i5 = 0; i5 < dirtyFlags.length; i5++)
								dirtyFlags[i5] = false;
						break;
					case 86:
						if (args[0] instanceof Actor) {
							a = new Integer(((Actor) args[0]).active ? 1 : 0);
							break;
						}
						// For a byte string this looks up a task key in flagList. The result stays
						// null when the key is absent, not 0.
						if (args[0] instanceof byte[]) {
							for (int ii = 0; ii < flagList.size(); ii += 5) {
								if (bytesToString(args[0]).equals(flagList.elementAt(ii))) {
									a = new Integer(1);
									break;
								}
							}
						}
						break;
					case 87:
						if (args[0] instanceof Actor) {
							((Actor) args[0]).counter = ((Integer) args[1]).intValue() * 10;
							break;
						}
						alpha = ((Integer) args[0]).intValue();
						break;
					case 88: {
						Actor item = (Actor) args[0];
						item.setFrameSet(((Integer) args[1]).intValue());
						if (item.active)
							applyEvents(item.animIndex);
						break;
					}
					case 89:
						a = ((Actor) args[0]).prev;
						break;
					case 90:
						a = ((Actor) args[0]).tail;
						break;
					case 91:
						((Actor) args[0]).fixed = ((Integer) args[1]).intValue();
						break;
					case 92: {
						Actor item = (Actor) args[0];
						int i = 0;
						if (argc >= 2)
							i = ((Integer) args[1]).intValue();
						triggerTargets(item.posX, item.posY, item.direction, i, item);
						break;
					}
					case 93:
						selectedIndex = -2;
						break;
					case 94:
						// With no argument this selects screenState + 1. The value -10 clears
						// tasks, counters and collectedCount and selects 0.
						if (argc == 0)
							selectedIndex = screenState + 1;
						else
							selectedIndex = ((Integer) args[0]).intValue();
						if (selectedIndex == -10) { // 重新开始: 清空任务和计数
							selectedIndex = 0;
							flagList.removeAllElements();
							counters.removeAllElements();
							collectedCount = 0;
						}
						break;
					case 95: { // 读取地图块
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
							a = new Integer(mapTiles[x + y * mapWidth]);
							break;
						}
						a = new Integer(-1);
						break;
					}
					// Out-of-range cells are ignored. Images are preloaded before the tile
					// changes, and the blocked flag is rebuilt for this one cell from
					// blockedTileIds.
					case 96: { // 设置地图块
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						int x1 = ((Integer) args[2]).intValue();
						if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
							commandA.preloadImages(x1);
							int i = x + y * mapWidth;
							mapTiles[i] = x1;
							blockedCells[i] = 0;
							for (int i5 = 0; i5 < blockedTileIds.length; i5++) {
								if (blockedTileIds[i5] == mapTiles[i]) {
									blockedCells[i] = 1;
									break;
								}
							}
							bufferDirty = true;
						}
						break;
					}
					case 97:
						applyEvents(((Integer) args[0]).intValue());
						break;
					// Queues the text, then the choices as a String[], and pauses with the choices
					// as the pause token. choice starts again at 0.
					case 98: { // 消息框, 暂停脚本等待选择
						messages.addElement(args[0]);
						String[] str1 = new String[argc - 1];
						for (int i5 = 0; i5 < argc - 1; i5++) {
							str1[i5] = bytesToString(args[i5 + 1]);
						}
						messages.addElement(str1);
						result = null;
						running = false;
						returnObj = str1;
						choice = 0;
						break;
					}
					// Each record is five entries: the key, two strings, args[3] and status 0. A
					// duplicate key is ignored and no message is queued.
					case 99: { // 新任务
						String key = bytesToString(args[0]);
						for (int j = 0; j < flagList.size(); j += 5) {
							if (key.equals(flagList.elementAt(j))) {
								key = null;
								break;
							}
						}
						if (key != null) {
							flagList.addElement(key);
							flagList.addElement(bytesToString(args[1]));
							flagList.addElement(bytesToString(args[2]));
							flagList.addElement(args[3]);
							flagList.addElement(new Integer(0));
							messages.addElement("获得新任务<"
									+ bytesToString(args[0]) + ">!");
						}
						break;
					}
					// Sets the status at offset 4 to 1. An unknown key is ignored.
					case 100: { // 任务完成
						String key = bytesToString(args[0]);
						for (int i5 = 0; i5 < flagList.size(); i5 += 5) {
							if (key.equals(flagList.elementAt(i5))) {
								messages.addElement("任务<"
										+ bytesToString(args[0]) + ">完成!");
								flagList.setElementAt(new Integer(1), i5 + 4);
								break;
							}
						}
						break;
					}
					// Pushes the status, or null when the key is unknown.
					case 101: { // 任务状态
						String key = bytesToString(args[0]);
						for (int i5 = 0; i5 < flagList.size(); i5 += 5) {
							if (key.equals(flagList.elementAt(i5))) {
								a = flagList.elementAt(i5 + 4);
								break;
							}
						}
						break;
					}
					case 102:
						flashLevel = ((Integer) args[0]).intValue();
						frameCount = 0;
						break;
					case 103:
						// Stores the negated level; both 102 and 103 restart frameCount.
						flashLevel = -((Integer) args[0]).intValue();
						frameCount = 0;
						break;
					default:
						break;
					}
					// Every builtin pushes exactly one result, null when it has none.
					if (sp + 1 >= stack.length) {
						Object[] arrayR = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayR, 0, sp);
						stack = arrayR;
					}
					stack[sp++] = a;
					break;
				}
				// Expects the entry address, an int[] from opcode 52 or 53, just below the
				// arguments. The arguments become the callee's locals in push order, so f(a, b)
				// reads a as variable -1 and b as -2. The entry slot is overwritten by the
				// caller's locals and the return pc is pushed above it, which is the layout opcode
				// 24 unwinds.
				case 47: { // 调用脚本函数: 保存调用者局部变量和返回地址
					// Negative argc spreads a trailing array the same way as for builtins.
					int argc = code[pc++];
					if (argc < 0) {
						// 最后一个参数为数组时展开
						sp--;
						Object packed = stack[sp];
						if (packed instanceof Vector) {
							Vector array = (Vector) packed;
							if (sp - 1 + array.size() >= stack.length) { // increase stack size
								Object[] arrayH = new Object[sp + array.size() + 20];
								System.arraycopy(stack, 0, arrayH, 0, sp);
								stack = arrayH;
							}
							for (int i = 0; i < array.size(); i++) {
								stack[sp++] = array.elementAt(i);
							}
							argc = -argc - 1 + array.size();
						}
					}

					int[] n = (int[]) stack[sp - argc - 1]; // 函数入口地址

					Vector o = locals;
					locals = new Vector();
					for (int i = sp - argc; i < sp; i++)
						locals.addElement(stack[i]);

					sp -= (argc + 1);

					stack[sp++] = o; // store current local variables array
					if (sp + 1 >= stack.length) {
						Object[] arrayF = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayF, 0, sp);
						stack = arrayF;
					}
					stack[sp++] = new int[] { pc }; // store current pc
					pc = n[0];
					break;
				}
				case 48: // 压入1字节整数
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayB = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayB, 0, sp);
						stack = arrayB;
					}
					stack[sp++] = new Integer(code[pc++]);
					break;
				case 49: { // 弹栈, 为真则跳转 (1字节偏移)
					byte annotation = code[pc++];
					sp--;
					if (isTruthy(stack[sp])) {
						pc += annotation;
					}
					break;
				}
				case 50: { // 弹栈, 为假则跳转 (1字节偏移)
					byte annotation = code[pc++];
					sp--;
					if (!isTruthy(stack[sp])) {
						pc += annotation;
					}
					break;
				}
				// Stack order is the value deepest, then the container, then the index on top.
				// Storing into a byte string writes an Integer's low 8 bits, or the first byte of
				// a byte string.
				case 51: { // 下标赋值
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object value = stack[--sp];
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += tempList.size();
						}
						tempList.setElementAt(value, index);
					} else if (c instanceof byte[]) {
						byte[] str1 = (byte[]) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += str1.length;
						}
						if (value instanceof Integer) {
							str1[index] = (byte) ((Integer) value).intValue();
						} else {
							str1[index] = ((byte[]) value)[0];
						}
					}
					break;
				}
				case 52: // 压入地址 (2字节偏移)
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayB = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayB, 0, sp);
						stack = arrayB;
					}
					// readShort() is evaluated before pc is read, so the base is the pc it leaves
					// behind.
					stack[sp++] = new int[] { readShort() + pc };
					break;
				case 53: // 压入地址 (1字节偏移)
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayD = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayD, 0, sp);
						stack = arrayD;
					}
					// Java evaluates code[pc++] before reading pc, so the address is relative to
					// the byte after the offset. Offset 5 read at pc 20 gives 21 + 5 = 26.
					stack[sp++] = new int[] { code[pc++] + pc };
					break;
				case 54: { // 读取变量 (1字节索引), 负数为局部变量
					// A signed byte reaches locals 0 to 127 and catalog entries 0 to 127. Larger
					// indices need the 2-byte opcodes.
					byte index = code[pc++];
					Object b;
					if (index < 0) {
						int local = -index - 1;
						if (local < locals.size()) {
							b = locals.elementAt(local);
						} else {
							b = null;
						}
					} else if (index < catalogData.size()) {
						b = catalogData.elementAt(index);
					} else {
						b = null;
					}
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] arrayE = new Object[stack.length + 20];
						System.arraycopy(stack, 0, arrayE, 0, sp);
						stack = arrayE;
					}
					stack[sp++] = b;
					break;
				}
				case 55: { // 保存变量 (1字节索引)
					byte index = code[pc++];
					if (index < 0) {
						int local = -index - 1;
						if (local > locals.size() - 1) {
							locals.setSize(local + 1);
						}
						locals.setElementAt(stack[--sp], local);
					} else {
						if (index > catalogData.size() - 1) {
							catalogData.setSize(index + 1);
						}
						catalogData.setElementAt(stack[--sp], index);
					}
					break;
				}
				case 56: { // 清空变量 (1字节索引)
					byte index = code[pc++];
					if (index < 0) {
						int local = -index - 1;
						if (local < locals.size()) {
							locals.setElementAt(null, local);
						}
					} else {
						if (index < catalogData.size()) {
							catalogData.setElementAt(null, index);
						}
					}
					break;
				}
				case 57: // 跳过以0结尾的串
					// Skips inline bytes up to and including the terminating 0.
					while (code[pc++] != 0) {
					}
					break;
				default:
					break;
				}
			} catch (Throwable e) {
				// Any exception, such as a bad cast or an index out of range, stops the script at
				// once. No frame is saved and result keeps its earlier value.
				return;
			}
		}
		// A frame is saved only when a pause set returnObj. A pause whose argument is null, a
		// normal end and an exception all leave no frame. The five entries are returnObj, stack,
		// locals, sp and pc, always in that order.
		if (returnObj != null) {
			// 保存现场以便之后继续执行
			frames.addElement(returnObj);
			frames.addElement(stack);
			frames.addElement(locals);
			frames.addElement(new Integer(sp));
			frames.addElement(new Integer(pc));
		}
	}

}
