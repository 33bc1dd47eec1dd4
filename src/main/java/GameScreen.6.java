import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends Canvas implements Runnable
{
    // --- 精灵 / 实体 ---
    public Vector actors          = new Vector();  //动画数据队列
    public Vector enemies         = new Vector();  //精灵数据队列
    public Vector allies          = new Vector();

    private Vector messages   = new Vector();
    private Vector inventory  = new Vector();
    private Vector frames  = new Vector();
    private Vector counters  = new Vector();
    private Vector flagList  = new Vector();
    private Vector buffers   = new Vector();
    private Vector effects   = new Vector();

    private Actor[] mapCells;
    private int[] cellKinds = { 0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1 };
    private int[] directionFlags     = {16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 0, 0, 16, 0, 0};
    private int flagA;

    public SpriteSheet commandA;
    public SpriteSheet actorCounter;
    public SpriteSheet commandC;
    public SpriteSheet commandD;
    private int targetX;
    private int targetY;
    private int mode;
    private int selectedIndex         = -1;
    private int busyCount             = 0;
    private int alpha       = 255;
    private int flashLevel;

    private Font font            = Font.getFont( 0, 0, 8 );
    // 字高与汉字字宽
    private int fontHeight = font.getHeight();
    private int charWidth = font.stringWidth( "\u554a" );   // "啊" 全角宽度
    private MIDlet midlet;
    private Actor currentProto = null;
    private int cooldown = 0;
    private int loadProgress = 0;
    private int dialogState;
    private int lightHeight;

    private int choiceCount;
    private int anchor;
    private int hitY;
    private int catalogIndex;
    private int depth = 0;

    // ---- 脚本字节码解释器 ----
    private int pc;
    private Object retv;
    private Vector catalogData;
    private byte[] code;
    private int[] entryPoints;                         // 入口表：entry -> catalog 索引

    /** 读小端 2 字节有符号值。 */
    private final int readShort() {

        // The low byte comes first because Java evaluates operands left to right. The short cast
        // sign-extends, so bytes FE FF give -2.
        return (short)((code[pc++] & 0xFF) | ((code[pc++] & 0xFF) << 8));
    }

    /** 读小端 4 字节有符号值。 */
    private final int readInt() {

        // No cast is needed here because all 32 bits fill the int. Bytes FF FF FF FF give -1.
        return (code[pc++] & 0xFF) | ((code[pc++] & 0xFF) << 8)
                | ((code[pc++] & 0xFF) << 16) | ((code[pc++] & 0xFF) << 24);
    }

    /**
     * 加载字节码：
     *   - 清空 catalogData（槽0=null 占位）
     *   - 解析入口表（2 字节条数 N + N 个 2 字节 catalog 索引）
     *   - 从入口表之后开始执行顶层代码
     */
    private void loadCode(byte[] bc) {

        code = bc;
        catalogData.removeAllElements();
        // Slot 0 holds null so that catalog index 0 can mean "no entry" in the entry table.
        catalogData.addElement( null );   // 槽 0 占位
        pc = 0;
        int n = readShort();
        entryPoints = new int[n];
        for ( int i = 0; i < n; i++ ) {

            entryPoints[i] = readShort();
        }
        // Top-level code starts right after the entry table, with no arguments and 20 locals.
        runScript( new Object[20], new Vector(), 0, pc );
    }

    private boolean hasEntry(int k) {

        // A zero entry means the slot is unused, because catalog slot 0 is only a placeholder.
        return entryPoints[k] != 0;
    }

    /**
     * 按入口表第 k 项调用脚本；入口为 0 时返回 null，否则返回执行后的 retv。
     * 调用前后 pc 保持不变。
     */
    public Object invoke(int k, Object[] args) {

        // pc is saved and restored so that a call made while another script is running leaves the
        // caller's read position unchanged.
        int savedCounterA = pc;
        if ( entryPoints[k] == 0 )
        {
            return null;
        }
        Vector v = new Vector();
        if ( args != null )
        {
            for ( int i = 0; i < args.length; i++ )
            {
                v.addElement( args[i] );
            }
        }
        // The catalog slot named by the entry must hold an int[] whose first element is the code
        // offset to start from. Each call gets 20 fresh locals and the arguments as a Vector,
        // which is empty when args is null.
        runScript( new Object[20], v, 0, ( (int[])
                catalogData.elementAt( entryPoints[k] ) )[0] );

        pc = savedCounterA;
        return retv;
    }

    private final boolean isTruthy(Object v) {

        if ( v == null ) {

            return false;
        }
        if ( v instanceof Integer ) {

            return ((Integer)v).intValue() != 0;
        }
        if ( v instanceof byte[] ) {

            return ((byte[])v).length != 0;
        }
        if ( v instanceof int[] ) {

            return ((int[])v).length != 0;
        }
        if ( v instanceof Vector ) {

            return ((Vector)v).size() != 0;
        }
        // Strings and every other non-null object count as true, even an empty String.
        return true;
    }

    /** 类型驱动的比较（0=相等，负/正表示大小）。 */
    private final int compareValues(Object a, Object b) {

        if ( a == b ) {

            return 0;
        }
        if ( a instanceof Integer && b instanceof Integer ) {

            return ((Integer)a).intValue() - ((Integer)b).intValue();
        }
        if ( a instanceof Vector && b instanceof Vector ) {
            Vector va = (Vector)a, vb = (Vector)b;
            // Vectors compare element by element up to the shorter length, and the length
            // difference decides when all of those are equal.
            for ( int i = 0; i < va.size(); i++ ) {

                if ( i < vb.size() ) {
                    int d = compareValues( va.elementAt( i ), vb.elementAt( i ) );
                    if ( d != 0 ) {

                        return d;
                    }
                }
            }
            return va.size() - vb.size();
        }
        if ( a instanceof byte[] && b instanceof byte[] ) {
            byte[] ba = (byte[])a, bb = (byte[])b;
            for ( int i = 0; i < ba.length; i++ ) {

                if ( i < bb.length ) {

                    // Bytes compare as signed values, so 0x80 sorts below 0x7F.
                    if ( ba[i] > bb[i] ) {

                        return 1;
                    }
                    if ( ba[i] < bb[i] ) {

                        return -1;
                    }
                }
            }
            return ba.length - bb.length;
        }
        // The a == b test above already covers two nulls, so here null sorts before any non-null
        // value.
        if ( a == null || b == null ) {

            return a == null ? -1 : 1;
        }
        // Mixed or other types are ordered only by hash code.
        return a.hashCode() - b.hashCode();
    }

    /** 对象序列化，已在 enemies 中的 Actor 写为索引引用。 */
    private final byte[] serialize(Object o) throws Exception
    {
        return serializeValue( o, true );
    }

    /** allowRef=false 时 Actor 总是完整写出（类型 11），
     *  否则已在 enemies 中的 Actor 写为索引引用（类型 12）。 */
    private final byte[] serializeValue(Object o, boolean allowRef)
            throws Exception
    {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        if ( o == null ) {

            a.write( 0 );
        }
        else if ( o instanceof Integer ) {
            int n = ((Integer)o).intValue();
            // The smallest form that fits is picked. For example, 300 becomes tag 2 followed by 2C
            // 01.
            if ( n >= -128 && n <= 127 ) {

                a.write( 1 );
                a.write( n & 0xFF );
            }
            else if ( n >= -32768 && n <= 32767 ) {

                a.write( 2 );
                a.write( n & 0xFF );
                a.write((n >> 8) & 0xFF);
            }
            else {

                a.write( 3 );
                a.write( n & 0xFF );
                a.write((n >> 8) & 0xFF);
                a.write((n >> 16) & 0xFF);
                a.write((n >> 24) & 0xFF);
            }
        }
        else if ( o instanceof Vector ) {
            Vector x = (Vector)o;
            // Tag 4 uses a one-byte count up to 255. Tag 5 uses a two-byte little-endian count.
            if ( x.size() <= 255 ) {
                a.write( 4 );
                a.write( x.size() );
            }
            else {
                a.write( 5 );
                a.write( x.size() & 0xFF );
                a.write( (x.size() >> 8) & 0xFF );
            }
            for ( int i = 0; i < x.size(); i++ ) {
                // Elements always go through serialize with references allowed, so an Actor nested
                // in a Vector becomes an index even when the outer call passed allowRef false.
                a.write( serialize( x.elementAt( i ) ) );
            }
        }
        else if ( o instanceof byte[] ) {
            byte[] x = (byte[])o;
            if ( x.length <= 255 ) {
                a.write( 6 );
                a.write( x.length );
            }
            else if ( x.length <= 65535 ) {
                a.write( 7 );
                a.write( x.length &       0xFF );
                a.write( (x.length >> 8) & 0xFF );
            }
            else {
                a.write( 8 );
                a.write( x.length &        0xFF );
                a.write( (x.length >> 8)  & 0xFF );
                a.write( (x.length >> 16) & 0xFF );
                a.write( (x.length >> 24) & 0xFF );
            }
            a.write( x );
        }
        else if ( o instanceof int[] ) {
            int[] x = (int[])o;
            a.write( 9 );
            a.write( x.length & 0xFF);
            a.write( (x.length >> 8) & 0xFF );
            for ( int i = 0; i < x.length; i++ ) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift writes the
                // next byte of the value, least significant first.
                a.write( x[i] );
                a.write( x[i] >> 8 );
                a.write( x[i] >> 16 );
                a.write( x[i] >> 24 );
            }
        }
        else if ( o instanceof String ) {
            String x = (String)o;
            a.write( 10 );
            a.write( x.length() & 0xFF);
            a.write( (x.length() >> 8) & 0xFF );
            for ( int i = 0; i < x.length(); i++ ) {
                // Each char is written as two bytes, low byte first, as a UTF-16 code unit.
                a.write( x.charAt(i) );
                a.write( x.charAt(i) >> 8 );
            }
        }
        else if ( o instanceof Actor ) {

            Actor z = (Actor)o;

            // An Actor already in enemies is written as tag 12 plus its two-byte index, so reading
            // it back yields that same object only if enemies holds the same actors in the same
            // order.
            int uu = enemies.indexOf( z );
            if ( uu != -1 && allowRef ) {

                a.write( 0x0C );
                a.write( uu );
                a.write( uu >> 8 );
            }
            else {
                // The field order of this record must match the Actor reader in deserialize
                // exactly. Single-byte fields keep only their low 8 bits and are read back
                // unsigned.
                a.write( 11 );
                a.write( z.animIndex );
                a.write( z.animIndex >> 8 );
                a.write( z.type );
                a.write( z.width );
                a.write( z.width >> 8 );
                a.write( z.height );
                a.write( z.height >> 8 );
                a.write( z.role );
                a.write( z.moveMode );
                a.write( z.speed );
                a.write( z.initialX );
                a.write( z.spawnX );
                a.write( z.posX );
                a.write( z.posX >> 8 );
                a.write( z.posY );
                a.write( z.posY >> 8 );
                a.write( z.direction );
                a.write( z.targetX );
                a.write( z.targetX >> 8 );
                a.write( z.targetY );
                a.write( z.targetY >> 8 );
                a.write( z.pathIndex );
                a.write( z.pose );
                a.write( z.frameSet );
                a.write( z.priority );
                a.write( z.fixed );
                // The path goes through serialize, so it is written as a tagged value and read
                // back with a recursive deserialize.
                a.write( serialize( z.pathPoints ) );
                a.write( z.frame );
                a.write( z.frame >> 8 );
                a.write( z.actionIndex );
                a.write( z.counter );
                a.write( z.stationary ? 1: 0 );
                a.write( z.active? 1: 0 );
                a.write( z.stalled? 1: 0 );
                a.write( z.ready? 1: 0 );
                a.write( z.state );
                a.write( z.frameStep );
                a.write( z.originX );
                a.write( z.originX >> 8 );
                a.write( z.originY );
                a.write( z.originY >> 8 );
                a.write( z.pathGroup );
                a.write( z.maxStep );
            }
        }
        a.close();
        return a.toByteArray();
    }

    private final Object deserialize(ByteArrayInputStream a) throws Exception {

        Object retv = null;
        int type, i, count;
        // Tag 0, an unknown tag, and the -1 that read returns at the end of the stream all give
        // null.
        switch ( type = a.read() ) {
            case 1:
                retv = new Integer( (byte)a.read() );
                break;
            case 2:
                retv = new Integer( (short)(a.read() | (a.read() << 8) ) );
                break;
            case 3:
                retv = new Integer( a.read() | ( a.read() << 8 ) | ( a.read() << 16 ) | ( a.read() << 24 ) );
                break;
            case 4:
            case 5:
                count = a.read();
                if ( type == 5 ) {
                    count |= ( a.read() << 8 );
                }
                Vector v = new Vector();
                for ( i = 0; i < count; i++ ) {

                    v.addElement( deserialize( a ) );
                }
                retv = v;
                break;
            case 6:
            case 7:
            case 8:
                count = a.read();
                if ( type == 7 ) {
                    count |= ( a.read() << 8 );
                }
                else if ( type == 8 ) {
                    count |=         ( a.read() << 8 );
                    count |=         ( a.read() << 16 );
                    count |=         ( a.read() << 24 );
                }
                byte[] x = new byte[count];
                a.read( x );
                retv = x;
                break;
            case 9:
                count = a.read();
                count |= ( a.read() << 8 );
                int[] y = new int[count];
                for ( i = 0; i < count; i++ ) {

                    y[i] = a.read();
                    y[i] |=         ( a.read() << 8 );
                    y[i] |=         ( a.read() << 16 );
                    y[i] |=         ( a.read() << 24 );
                }
                retv = y;
                break;
            case 10:
                count = a.read();
                count |=         ( a.read() << 8 );
                String z = "";
                char c;
                for ( i = 0; i < count; i++ ) {

                    // Each char is rebuilt from its two bytes, low byte first, matching the String
                    // writer.
                    c = (char)( (char)a.read() | ( (char)a.read() << 8 ) );
                    z = z + c;
                }
                retv = z;
                break;
            case 11:

                Actor q = new Actor( this );
                q.animIndex = a.read();
                q.animIndex |=         ( a.read() << 8 );
                q.type = a.read();
                q.width = a.read();
                q.width |=         ( a.read() << 8 );
                q.height = a.read();
                q.height |=         ( a.read() << 8 );
                q.role = a.read();
                // A role written as -1 comes out as byte 255, so it is mapped back to -1 here.
                if ( q.role == 255 ) {

                    q.role = -1;
                }
                q.moveMode = a.read();
                q.speed = a.read();
                q.initialX = a.read();
                q.spawnX = a.read();
                q.posX = a.read();
                q.posX |=         ( a.read() << 8 );
                q.posY = a.read();
                q.posY |=         ( a.read() << 8 );
                q.direction = a.read();
                q.targetX = a.read();
                q.targetX |=         ( a.read() << 8 );
                q.targetY = a.read();
                q.targetY |=         ( a.read() << 8 );
                q.pathIndex = a.read();
                q.pose = a.read();
                q.frameSet = a.read();
                q.priority = a.read();
                q.fixed = a.read();
                q.pathPoints = (int[])deserialize( a );
                q.frame = a.read();
                q.frame |=         ( a.read() << 8 );
                q.actionIndex = a.read();
                q.counter = a.read();
                q.stationary = a.read() == 1;
                q.active = a.read() == 1;
                q.stalled = a.read() == 1;
                q.ready = a.read() == 1;
                q.state = a.read();
                q.frameStep = a.read();
                q.originX = a.read();
                q.originX |=         ( a.read() << 8 );
                q.originY = a.read();
                q.originY |=         ( a.read() << 8 );
                q.pathGroup = a.read();
                q.maxStep = a.read();
                // Animation frames are not stored in the record. They are looked up again in
                // actors by animIndex, so actors must already be loaded with the same indexing.
                q.frames = (Vector)actors.elementAt( q.animIndex );
                retv = q;
                break;
            case 12:
                count = a.read();
                count |=         ( a.read() << 8 );
                // This index must be valid in the current enemies Vector, otherwise elementAt
                // throws.
                retv = enemies.elementAt( count );
                break;
        }
        return retv;
    }

}
