#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/.

Run: python3 tools/gen_resources.py   (standard library only; the output is committed)

Sprite sheets (m p o o2 u .png), the animation table (imgpack.png), the help text (h.png),
the levels with their scripts (t.png) and five plain PNGs. All art is placeholder: every
frame is one plain colour. Layouts: shared/design/resources.md.
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- images

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def plte(colours):
    return chunk(b'PLTE', b''.join(c.to_bytes(3, 'big') for c in colours))


def pixels(w, h, depth, c):
    """zlib stream of h scanlines (filter 0) of w pixels of palette index c."""
    byte = sum(c << s for s in range(0, 8, depth))
    return zlib.compress((b'\0' + bytes([byte]) * -(-w * depth // 8)) * h, 9)


def png(w, h, colour):
    """A plain one-colour PNG."""
    ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + plte([colour])
            + chunk(b'IDAT', pixels(w, h, 1, 0)) + chunk(b'IEND', b''))


def sheet(colours, frames, depth=4):
    """Sprite-sheet container: frames are (w, h, colour index) or None (size 0, never drawn)."""
    shared = plte(colours)
    base = 4 + 12 * len(frames) + 3 + len(shared)
    data, where, recs = b'', {}, b''
    for f in frames:
        if f is None:
            recs += bytes(12)
            continue
        w, h, c = f
        if f not in where:                      # equal frames share one IDAT
            block = chunk(b'IDAT', pixels(w, h, depth, c))
            where[f] = (base + len(data), len(block))
            data += block
        crc = zlib.crc32(b'IHDR' + struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
        recs += struct.pack('>HHHHI', w, h, where[f][0], where[f][1], crc)
    assert base + len(data) < 65536
    return bytes([0, 0, len(frames), depth]) + recs + struct.pack('>HB', len(shared), 1) + shared + data


# tiles: id -> colour (every other id up to the largest is an empty record)
TILES = {1: 0x7CAA5C, 2: 0xE8D040, 31: 0x505050, 36: 0x7A4A20, 38: 0x3060C0}
TILE_CHARS = {'.': 1, '+': 2, '#': 31, 'D': 36, '~': 38}   # floor, plate, wall, door, water

# actor sprites (p.png): (w, h, colour)
SPRITES = [(16, 16, 0xD02020),   # 0 hero
           (16, 16, 0xF08020),   # 1 mate
           (16, 16, 0x8040C0),   # 2 villager (NPC)
           (16, 16, 0x8B5A2B),   # 3 crate
           (10, 10, 0xF0F0F0),   # 4 pot
           (16, 16, 0x602020),   # 5 stump (strike target)
           (10, 10, 0xF0E020),   # 6 bee (role-6 mover)
           (16, 16, 0x20C0C0),   # 7 walker
           (16, 48, 0xC09050),   # 8 bridge
           (16, 16, 0xE040E0),   # 9 exit
           (12, 12, 0x20C060),   # 10 gem (items panel)
           (12, 12, 0xFFF080)]   # 11 lantern (items panel)
GEM = 1107                       # o2.png frame 57: gem icon of the task panel

# u.png: frame -> (w, h, colour); 15, 16, 17, 19 are never drawn
UI = dict([(i, (16, 16, 0x80C0FF)) for i in range(10)]              # action icons
          + [(10, (22, 6, 0xFFFFFF)), (11, (22, 6, 0xFFFFFF)),      # party marker
             (12, (82, 10, 0xC09030)),                              # menu ornament
             (13, (6, 6, 0x606060)), (14, (6, 6, 0xF08080)), (18, (10, 9, 0xE02020))]  # hearts
          + [(i, (4, 7, 0xFFFFFF)) for i in range(20, 30)]          # digits
          + [(30, (13, 16, 0x20C060)), (31, (24, 24, 0x8040C0))])   # gem, portrait 0


def colour_sheet(spec, count):
    """spec: {frame: (w, h, rgb)} -> sheet with one palette entry per distinct colour."""
    colours = sorted(set(v[2] for v in spec.values()))
    return sheet(colours, [(spec[i][0], spec[i][1], colours.index(spec[i][2])) if i in spec else None
                           for i in range(count)])


# imgpack: animIndex -> sprite id of each part (one flat one-frame list per part)
ANIMS = {0: [1], 1: [0, 0, 0],          # mate (kind 0); hero (kind 1: idle, walk, push)
         4: [2], 5: [5], 6: [6], 7: [7], 8: [4], 9: [8], 10: [9],
         1005: [3]}                     # crate: pushable only as animIndex 1005


def imgpack():
    out = struct.pack('>H', max(ANIMS) + 1)
    for i in range(max(ANIMS) + 1):
        parts = ANIMS.get(i)
        out += b'\xff' if parts is None else bytes([len(parts)]) + b''.join(
            b'\x01\x01' + struct.pack('>H', s) for s in parts)
    return out + bytes(2 * 167 * 48)    # sparkle picture: all transparent


# ---------------------------------------------------------------- script assembler
# Tokens: 12 / -1 push int; "text" push UTF-16LE string; @label push code address;
# label: define; name / =name load / store a global (named, or gN); aN / =aN local N
# (event arguments are locals 0..); jmp/jt/jf label (jt/jf pop); builtin/argc call
# (argc < 0 spreads a trailing list); vec/n make list; ops below; ; comment.

BUILTINS = dict(newActor=38, props=39, hp=40, setHp=41, setEventId=42, setPath=46,
                place=49, setParty=61, say=63, msg=64, camera=65, attach=66, detach=67,
                ahead=69, timer=73, carried=77, pause=79, addCounter=80, subCounter=81,
                counter=82, busy=84, unbusy=85, light=87, fog=87, setBlinkTicks=91, strike=92,
                goto=94, tile=95, setTile=96, choose=98, addTask=99, completeTask=100,
                taskStatus=101, wipe=102, unwipe=103)
OPS = {'end': 0, 'pop': 1, 'not': 7, 'mul': 8, 'add': 11, 'sub': 12, 'idx': 13, 'ret': 24,
       'lt': 40, 'gt': 41, 'le': 42, 'ge': 43, 'eq': 44, 'ne': 45, 'setidx': 51}
JUMPS = {'jmp': 35, 'jt': 36, 'jf': 37}


def assemble(src, names):
    out, labels, fixups = bytearray(), {}, []
    tokens = iter(t for t in re.findall(r'"[^"]*"|;[^\n]*|\S+', src) if t[0] != ';')
    for t in tokens:
        var = re.fullmatch(r'(=?)(?:a(\d+)|g(\d+)|(\w+))', t)
        call = re.fullmatch(r'(\w+)/(-?\d+)', t)
        if t[0] == '"':
            s = t[1:-1].encode('utf-16-le')
            out += bytes([34]) + struct.pack('<h', len(s)) + s
        elif t.endswith(':'):
            labels[t[:-1]] = len(out)
        elif t[0] == '@' or t in JUMPS:
            out += bytes([52 if t[0] == '@' else JUMPS[t], 0, 0])
            fixups.append((len(out), t[1:] if t[0] == '@' else next(tokens)))
        elif re.fullmatch(r'-?\d+', t):
            v = int(t)
            out += (bytes([48, v & 255]) if -128 <= v < 128 else
                    bytes([39]) + struct.pack('<h', v) if -32768 <= v < 32768 else
                    bytes([31]) + struct.pack('<i', v))
        elif call:
            name, argc = call.group(1), int(call.group(2))
            out += (bytes([33]) + struct.pack('<h', argc) if name == 'vec' else
                    bytes([46, BUILTINS[name], argc & 255]))
        elif t in OPS:
            out.append(OPS[t])
        elif var and (var.group(2) or var.group(3) or var.group(4) in names):
            slot = (-1 - int(var.group(2)) if var.group(2) else
                    int(var.group(3)) if var.group(3) else names[var.group(4)])
            assert -128 <= slot < 128, t
            out += bytes([55 if var.group(1) else 54, slot & 255])
        else:
            raise SyntaxError('unknown token ' + t)
    for at, label in fixups:
        out[at - 2:at] = struct.pack('<h', labels[label] - at)   # relative to the next opcode
    return bytes(out)


# Globals 1 and 2: item names and icons, indexed by counter key (1 lantern, 9 gems).
ITEMS = '''"" vec/1 10 mul =g1  "灯笼" g1 1 setidx  "翡翠" g1 9 setidx
           -1 vec/1 10 mul =g2  11 g2 1 setidx  %d g2 9 setidx''' % GEM


def script(handlers, body, names=None):
    """handlers: {event entry: label}. Slots 3.. hold the handler addresses; 22 entries."""
    names = dict(names or {})
    table = [0] * 22
    top = ''
    for i, (entry, label) in enumerate(sorted(handlers.items())):
        table[entry] = 3 + i
        top += ' @%s =g%d' % (label, 3 + i)
    assert 3 + len(handlers) <= min(names.values(), default=99)
    return struct.pack('<23h', 22, *table) + assemble(top + '\n' + ITEMS + ' end\n' + body, names)


def level(rows, code):
    """Map rows of TILE_CHARS, no fixed objects, then the script."""
    assert len(set(map(len, rows))) == 1
    tiles = bytes(TILE_CHARS[c] for r in rows for c in r)
    return bytes([len(rows), len(rows[0])]) + tiles + b'\0' + struct.pack('<H', len(code)) + code


def room(w, h, extra=()):
    rows = [['#'] * w] + [['#'] + ['.'] * (w - 2) + ['#'] for _ in range(h - 2)] + [['#'] * w]
    for x, y, c in extra:
        rows[y][x] = c
    return [''.join(r) for r in rows]


# ---------------------------------------------------------------- levels

# Level 0: the title backdrop. Clearing the party stops the previous level's head from
# being steered (and offering actions) behind the title menu.
LEVEL0 = level(room(11, 7, [(x, y, '~') for x in range(3, 8) for y in (2, 3)] + [(5, 4, '+')]),
               script({0: 'start'}, 'start: 0 setParty/1 pop 0 ret'))

# Level 1, 24 x 24 cells of 16 px (cell centre = 16 * cell + 8). West room: start (3,2),
# pot (3,3), villager (3,5), stump (1,4), crate (10,3) over the plate (10,4), walker on row 10.
# The door (11,1) leads east: bee on column 22 rows 3-6, river rows 11-12 with a bridge at
# column 22, exit (22,22).
MAP1 = room(24, 24, [(11, y, '#') for y in range(1, 23)] + [(11, 1, 'D'), (10, 4, '+')]
            + [(x, y, '~') for x in range(12, 23) for y in (11, 12)])

NAMES1 = {'npc': 11, 'pot': 12, 'lamp': 13}

# newActor(anim, type, w, h, role, moveMode, speed, hp, x, y, dir, priority)
BODY1 = r'''
start:
  1 2 16 16 7 0 4 6 56 40 1 1 newActor/12 =a0          ; hero: pushes crates (anim 1), layer 2
  0 2 16 16 7 0 4 6 56 40 1 1 newActor/12 =a1          ; mate: lifts and drops (anim 0), layer 2
  0 a0 a1 setParty/3 pop
  4 1 16 16 2 0 0 0 56 88 1 1 newActor/12 =npc         ; villager, solid
  8 2 16 16 0 0 0 0 56 56 1 1 newActor/12 =pot
  1005 1 16 16 4 0 0 0 168 56 1 1 newActor/12 pop      ; crate
  5 1 16 16 6 0 0 3 24 72 1 1 newActor/12 pop          ; stump: role 6, 3 hp
  7 1 16 16 2 3 2 0 40 168 1 1 newActor/12 40 168 136 168 setPath/5 pop   ; walker
  6 1 10 10 6 3 2 0 360 56 1 1 newActor/12 360 56 360 104 setPath/5 pop   ; bee
  9 0 16 48 1 0 0 0 360 192 1 1 newActor/12 pop        ; bridge: passage over the river
  10 0 16 16 3 0 0 0 360 360 1 1 newActor/12 0 setEventId/2 pop           ; exit, armed
  "推箱子" "把箱子推到黄色机关上，打开东门。" "站到箱子上方，往下推。" 5 addTask/4 pop
  ; (added at once: the task panel throws on * while it has no task)
  0 pause/1 pop                  ; the intro runs from the next tick (a loaded game drops it)
  busy/0 pop
  1 unwipe/1 pop                 ; fade in
  10 pause/1 pop
  0 wipe/1 pop
  pause/0 pop                    ; until the task message is closed
  360 360 8 camera/3 pop         ; show the exit
  30 pause/1 pop
  unbusy/0 pop
  0 ret

act:                             ; events 7/6: a0 partyMode, a1 actor, a2 action, a3 target
  a2 1 gt jt notalk
  1 counter/1 jf dialog
  "灯笼还亮着呢。" msg/1 pop 0 ret
dialog:
  0 "你好，旅行者！东门被机关锁住了，把箱子推到黄色的机关上，门就会打开。门外有条河，河上有桥，路上小心蜜蜂。" say/2 pop
  0 "天快黑了，要借你一盏灯笼吗？" "要" "不要" choose/4 jt refused
  9 10 addCounter/2 pop
  1 1 addCounter/2 pop
  96 fog/1 pop
  50 timer/1 =lamp
  "拿好灯笼，再送你十颗翡翠。" msg/1 pop 0 ret
refused:
  "那你路上小心。" msg/1 pop 0 ret
notalk:
  a2 14 eq jf nochop
  a1 24 strike/2 pop 0 ret
nochop:
  a2 6 eq jf drop
  a1 props/1 =a4                 ; lift: pot above the head, then attached
  pot a4 8 idx a4 9 idx 16 sub place/3 pop
  a1 pot attach/2 pop 0 ret
drop:
  a1 detach/1 pop
  pot a1 16 ahead/2 place/-2 pop 0 ret

veto:                            ; events 13/12: falsy forbids the action
  a2 7 eq jf veto1
  a1 carried/1 ret               ; drop only while carrying
veto1:
  a2 6 eq jf veto2
  a3 pot eq a1 carried/1 not mul ret
veto2:
  a2 1 gt jt veto3
  a3 npc eq ret                  ; talk only to the villager
veto3:
  a2 14 eq ret                   ; chop; open, chop tree and bridge never

switch:                          ; events 5/4: the light follows the new head
  a1 6 light/2 pop 0 ret

lampout:                         ; events 15/14: the lantern burns out
  1 1 subCounter/2 pop
  255 fog/1 pop 0 ret

exit:                            ; events 17/16: a0 head, a1 area
  a1 -1 setEventId/2 pop
  busy/0 pop
  1 wipe/1 pop
  10 pause/1 pop
  2 goto/1 pop 0 ret

crate:                           ; events 19/18: a0 crate, a1 cell x, a2 cell y
  a1 10 eq a2 4 eq mul 11 1 tile/2 36 eq mul jf crate1
  "推箱子" completeTask/1 pop
  11 1 1 setTile/3 pop           ; the door opens
crate1:
  0 ret

hit:                             ; events 21/20: a1 is hit (strike) or touched (bee)
  a1 hp/1 jf hit1
  a1 a1 hp/1 1 sub setHp/2 pop
  a1 10 setBlinkTicks/2 pop      ; blink; no hit while it lasts
hit1:
  0 ret
'''
LEVEL1 = level(MAP1, script({0: 'start', 4: 'switch', 6: 'act', 12: 'veto', 14: 'lampout',
                             16: 'exit', 18: 'crate', 20: 'hit'}, BODY1, NAMES1))

# Level 2: the ending, back to the title (clears tasks, counters and the collection).
LEVEL2 = level(room(11, 9), script({0: 'start'}, '''start:
  "恭喜你走出了院子！" msg/1 pop
  pause/0 pop
  -10 goto/1 pop 0 ret'''))

HELP = '''方向键或2/4/6/8：移动
5键或确认键：行动、翻页、回答
左软键：菜单，在菜单里确认
右软键：返回
*键：换人；任务里购买提示
#键：行动列表，左右选择，5键执行
-推箱子开东门，过桥走出院子！
'''


def main():
    files = {
        'm.png': colour_sheet({i: (16, 16, c) for i, c in TILES.items()}, max(TILES) + 1),
        'p.png': colour_sheet(dict(enumerate(SPRITES)), len(SPRITES)),
        'o.png': colour_sheet({0: (16, 16, 0x808080)}, 1),
        'o2.png': colour_sheet({GEM - 1050: (12, 12, 0x20C060)}, GEM - 1050 + 1),
        'u.png': colour_sheet(UI, 32),
        'imgpack.png': imgpack(),
        'h.png': HELP.encode('utf-16-le'),
        't.png': LEVEL0 + LEVEL1 + LEVEL2,
        's0.png': png(64, 32, 0x3060C0),
        's.png': png(64, 32, 0x20C060),
        'v.png': png(64, 32, 0xD02020),
        'll.png': png(144, 16, 0x404040),
        'ti.png': png(16, 16, 0x808080),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
