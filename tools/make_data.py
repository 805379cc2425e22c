#!/usr/bin/env python3
"""Writes src/main/resources/bin/*: the placeholder game data (big-endian, as DataInputStream reads it).

animation.bin, res.bin: u16 idCount, u16 n, n x {u16 id, u16 len, body}; body = i32 colour, u8 1 = drawn in screen
  coordinates (UI: portrait, picture, card) else world, u8 suit parts,
  u16 frames, frames x 8 i16 (body box x0,y0,x1,y1 then attack box, relative to the anchor at the feet;
  all zero = none), u16 actions, actions x {u8 steps, steps x (i16 frame, u8 ticks)}.
map.bin: u8 stages, per stage u8 cols, u8 rows, cols*rows tile bytes (0 empty, 1-5 solid, 17 one-way),
  cols*rows foreground bytes (depth drawn over actors of that layer; 0 none). Tiles are 16x16 px.
tables.bin: u16 types, per type i16 classId, animId, flags (1 = can be hit), kind, u8 n, n i16 params
  (getParam(0x4000|k)); u16 styles x 2 i16 (colour index, font); u16 stages x {u8 n, n i16 anim ids};
  i16 card animation id in res.bin.
strings.bin: u16 n, n UTF strings (GameCanvas.textTable).
stageN.bin: u16 flags (1 = map stage), i16 portrait anim, u16 actors, u16 len, len i16 actor records
  (type, layer, flags, anim, action, facing, paramSet, mode, x, y, box x0,y0,x1,y1, n, n params);
  u16 runs x {i16 frames, i16 entries, entries x i16 actor index, u16 len, len i16: per entry
  count then count x (frame, command, a, b); commands 0 action a facing b, 1 move a,b px/frame, 2 place at a,b};
  u16 scene bands x 4 i32 (colour, y, height, parallax/256).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin')


def feet(w, h, dy=0):
    return (-w // 2, -h + dy, w - w // 2, dy)


def act(n, w, h, ticks=2, atk=None, at=(), grow=0):
    """n frames of a w x h body (feet anchor); attack box atk on frame indexes `at`."""
    return [(feet(w + grow * i, h - (i % 2) * 2 + grow * i), atk if i in at else None, ticks) for i in range(n)]


def centred(n, w, h, ticks=2, grow=0, atk=False):
    out = []
    for i in range(n):
        hw, hh = (w + grow * i) // 2, (h + grow * i) // 2
        box = (-hw, -hh, hw, hh)
        out.append((box, box if atk else None, ticks))
    return out


def hero():
    """Actions as ActionTable.ACTIONS names them; * = attack box (hit frames)."""
    a = [act(2, 20, 44, 4)] * 60
    low, fwd, wide = (2, -20, 30, -2), (4, -40, 36, -6), (-40, -60, 70, 0)
    spec = {1: act(4, 20, 44), 2: act(2, 20, 44), 3: act(2, 22, 30), 4: act(2, 20, 38), 5: act(2, 22, 34),
            6: act(3, 28, 24, 2, low, (1, 2)), 7: act(2, 22, 30, 3), 11: act(2, 20, 46), 12: act(2, 20, 44),
            13: act(3, 22, 40), 14: act(2, 20, 40), 15: act(4, 20, 36), 16: act(3, 20, 48), 17: act(3, 22, 40, 3),
            30: act(4, 22, 44, 2, fwd, (1, 2, 3)), 31: act(3, 22, 44, 2, (4, -44, 44, -4), (1,)),
            32: act(4, 24, 44, 3, (0, -56, 56, 0), (2,)), 33: act(2, 22, 42, 3), 34: act(2, 22, 38),
            35: act(3, 24, 34, 3), 38: act(4, 16, 24), 39: act(2, 16, 24, 5), 44: act(2, 20, 44, 5),
            45: act(2, 20, 44, 6), 46: act(2, 20, 44), 47: act(2, 20, 40, 1),
            40: [(feet(20, 44), None, 4), (feet(24, 36), None, 4), (feet(34, 24), None, 4), (feet(44, 14), None, 8)]}
    for i in (8, 9, 10):
        spec[i] = act(3, 22, 30, 2, low, (1,))
    for i in range(18, 27):
        spec[i] = act(3, 22, 44, 2, (4, -40, 34 + (i - 18) * 3, -6), (1,))
    for i in (27, 28, 29):
        spec[i] = act(3, 22, 40, 2, (0, -44, 36, 0), (1,))
    for i in (36, 37, 41, 42, 43):
        spec[i] = act(4, 22, 44, 2, wide, (1, 2))
    return 0x3070F0, 4, [spec.get(i, a[i]) for i in range(60)]


def creature(colour, w, h, reach):
    return colour, 0, [act(2, w, h, 4), act(4, w, h), act(3, w, h, 3, (4, -h + 4, reach, -2), (1,)),
                       act(2, w, h, 3), [(feet(w, h - 6 * i), None, 3) for i in range(4)], act(2, w, h + 6)]


ANIMS = {
    0: hero(),
    1: (0x203860, 0, [[((-8 * i - 10, -11 * i - 12, 8 * i + 10, 7 * i + 8), None, 2) for i in range(1, 9)],
                      [((-75, -82, 75, 48), None, 6), ((-75, -83, 75, 49), None, 6)],
                      [((-8 * i - 10, -11 * i - 12, 8 * i + 10, 7 * i + 8), None, 2) for i in range(8, 0, -1)]]),
    2: creature(0x40C040, 24, 20, 30),
    3: creature(0xC04040, 28, 46, 38),
    4: (0xE0A040, 0, [act(2, 22, 44, 6), act(2, 22, 46, 3)] + [act(1, 22, 44 - i, 4) for i in range(4)]),
    5: (0x8040A0, 0, [act(1, 32, 48, 8), act(3, 32, 48, 2, grow=-8), act(1, 8, 48, 8)]),
    6: (0xFFFF00, 0, [act(1, 32, 64, 8)]),
    7: (0xFFFFFF, 0, [centred(3, 16, 16, 1, -4) for _ in range(9)] + [centred(2, 20, 12, 2, 2, True)] * 2),
    8: (0xD0B090, 0, [centred(1, 48, 48 - i, 8) for i in range(8)], 1),
    9: (0x806040, 0, [act(1, 48, 8, 8)]),
    10: (0, 0, [[((0, 0, 0, 0), None, 8)]]),
    46: (0xFFE040, 0, [[((-12 - 4 * i, -52 - 4 * i, 12 + 4 * i, 4 * i - 44), None, 2) for i in range(6)]]),
    85: (0x80C0FF, 0, [[((-60 - 10 * i, -80 - 10 * i, 60 + 10 * i, 0), None, 2) for i in range(4)]] * 3),
}
RES = {
    0: (0x305070, 0, [centred(1, 220, 240 - 8 * i, 8) for i in range(4)], 1),
    1: (0xA0A0FF, 0, [centred(1, 24, 24, 8)] * 128, 1),
}


def s16(*v):
    return struct.pack('>%dh' % len(v), *v)


def anim_body(colour, parts, actions, screen=0):
    frames, steps = [], []
    for action in actions:
        st = []
        for body, atk, ticks in action:
            f = tuple(body) + tuple(atk or (0, 0, 0, 0))
            if f not in frames:
                frames.append(f)
            st.append((frames.index(f), ticks))
        steps.append(st)
    b = struct.pack('>iBBH', colour, screen, parts, len(frames)) + b''.join(s16(*f) for f in frames)
    b += struct.pack('>H', len(steps))
    for st in steps:
        b += struct.pack('>B', len(st)) + b''.join(struct.pack('>hB', f, t) for f, t in st)
    return b


def anim_file(anims):
    b = struct.pack('>HH', max(anims) + 1, len(anims))
    for i in sorted(anims):
        body = anim_body(*anims[i])
        b += struct.pack('>HH', i, len(body)) + body
    return b


# type: (classId, animId, flags, kind, params)
ENEMY = lambda hp, atk, df, exp, money: [hp, atk, df, exp, money, 256, 120, 28] + [0] * 7 + [0, 7]
TYPES = [(-1, 0, 0, 0, [0] * 15 + [8, 7]), (3, 1, 0, 3, []), (100, 2, 1, 100, ENEMY(30, 6, 1, 12, 5)),
         (101, 3, 1, 101, ENEMY(60, 10, 3, 25, 12)), (4, 4, 0, 4, [0] * 16), (7, 5, 0, 7, []),
         (1000, 6, 0, 1000, []), (666, 7, 0, 666, []), (300, 7, 0, 300, []), (9, 0, 0, 9, []),
         (9, 10, 0, 9, []), (151, 9, 32, 151, [])]
# GATE: the key-sequence prompt a script opens (no body: never touched); BARRIER: stage 3 actor 14
HERO, MENU, SLIME, SOLDIER, NPC, DOOR, TRIGGER, BARRIER, GATE, LIFT = 0, 1, 2, 3, 4, 5, 6, 9, 10, 11
LAYER = {HERO: 2, MENU: 3, TRIGGER: -1, GATE: -1, DOOR: 1, LIFT: 1}
FLAGS = {HERO: 12, MENU: 12, GATE: 12, BARRIER: 12, TRIGGER: 72}


def actor(t, x, y, params=(), action=0, facing=0, flags=None):
    w = 32 if t == TRIGGER else 150
    return [t, LAYER.get(t, 2), FLAGS.get(t, 8) if flags is None else flags, TYPES[t][1], action, facing, 0, 0, x, y,
            x - w, y - 120, x + w, y + 40, len(params)] + list(params)


def field(cols, extra):
    rows = [[0] * cols for _ in range(21)]
    for c in range(cols):
        rows[18][c] = 3
        rows[19][c] = rows[20][c] = 1
    for r, c0, c1, t in extra:
        for c in range(c0, c1):
            rows[r][c] = t
    return rows


SKY = [(0x6090D0, 0, 320, 0), (0x90A0C0, 200, 120, 32), (0x407040, 250, 70, 96)]
STAGES = [
    dict(flags=0, map=field(16, []), scenes=SKY,
         actors=[actor(HERO, 60, 288), actor(MENU, 120, 160, action=0)]),
    dict(flags=0, map=field(80, [(14, 20, 26, 2), (16, 4, 8, 17), (16, 50, 55, 2), (17, 50, 55, 2),
                                 (12, 60, 64, 17), (15, 66, 70, 2)]),
         fore=[(17, c, 3) for c in (8, 9, 30, 31, 45, 46, 47)], scenes=SKY,
         actors=[actor(HERO, 40, 288), actor(SLIME, 300, 288), actor(SLIME, 560, 288),
                 actor(SOLDIER, 760, 288, facing=1), actor(SOLDIER, 1000, 288, facing=1), actor(SLIME, 360, 224),
                 actor(NPC, 150, 288, [1]), actor(NPC, 640, 288, [2], facing=1), actor(DOOR, 1240, 288, [2, 120, 96]),
                 actor(TRIGGER, 480, 288, [3]), actor(GATE, 500, 288, [1, 0, 2, 3, 0, 4, 0, 1, 8, 0]),
                 actor(LIFT, 1120, 232, [48, 256]), actor(NPC, 420, 288, [5], flags=28), actor(TRIGGER, 1150, 288, [4])],
         runs=[([12], 40, [[(0, 0, 1, 0), (0, 1, 2, 0), (20, 1, -2, 0), (39, 0, 0, 0)]])]),
    dict(flags=1, map=None, scenes=[(0x305020, 0, 480, 0)],
         actors=[actor(HERO, 64, 96), actor(DOOR, 40, 96, [1, 1200, 288]), actor(DOOR, 440, 440, [3, 80, 288])]),
    dict(flags=0, map=field(60, [(14, 12, 18, 2), (13, 26, 32, 17), (15, 40, 44, 2)]),
         scenes=[(0xC07040, 0, 320, 0), (0x603030, 230, 90, 64)],
         actors=[actor(HERO, 80, 288), actor(DOOR, 40, 288, [2, 420, 440])]
         + [actor(SLIME if i % 2 else SOLDIER, 200 + 60 * i, 288, facing=i % 2) for i in range(10)]
         + [actor(NPC, 830, 288, [4]), actor(NPC, 870, 288, [5], facing=1),
            actor(BARRIER, 900, 288, action=59, facing=1)]),
]


def map_stage():
    rows = [[1 if r in (0, 29) or c in (0, 29) else 0 for c in range(30)] for r in range(30)]
    for r, c in [(5, 8), (5, 9), (6, 8), (12, 14), (13, 14), (20, 6), (21, 22), (8, 20)]:
        rows[r][c] = 5
    for r in range(16, 19):
        for c in range(10, 16):
            rows[r][c] = 4
    return rows


def stage_file(st):
    recs = [v for a in st['actors'] for v in a]
    b = struct.pack('>Hh', st['flags'], 8) + struct.pack('>HH', len(st['actors']), len(recs)) + s16(*recs)
    runs = st.get('runs', [])
    b += struct.pack('>H', len(runs))
    for ids, length, entries in runs:
        data = [v for e in entries for v in [len(e)] + [x for q in e for x in q]]
        b += s16(length, len(ids), *ids) + struct.pack('>H', len(data)) + s16(*data)
    b += struct.pack('>H', len(st['scenes'])) + b''.join(struct.pack('>4i', *s) for s in st['scenes'])
    return b


def main():
    os.makedirs(OUT, exist_ok=True)
    w = lambda name, data: open(os.path.join(OUT, name), 'wb').write(data)
    w('animation.bin', anim_file(ANIMS))
    w('res.bin', anim_file(RES))
    maps = b''
    for st in STAGES:
        rows = st['map'] or map_stage()
        fg = [[0] * len(rows[0]) for _ in rows]
        for r, c, d in st.get('fore', []):
            fg[r][c] = d
        maps += struct.pack('>BB', len(rows[0]), len(rows)) + bytes(v for r in rows for v in r)
        maps += bytes(v for r in fg for v in r)
    w('map.bin', struct.pack('>B', len(STAGES)) + maps)
    t = struct.pack('>H', len(TYPES))
    for cid, anim, flags, kind, params in TYPES:
        t += s16(cid, anim, flags, kind) + struct.pack('>B', len(params)) + s16(*params)
    styles = [(0, 0), (1, 0), (2, 1), (3, 0)]
    t += struct.pack('>H', len(styles)) + b''.join(s16(*s) for s in styles)
    t += struct.pack('>H', len(STAGES))
    for st in STAGES:
        types = {a[0] for a in st['actors']}
        ids = sorted({0, 7, 8, 46, 85} | {TYPES[k][1] for k in types})
        t += struct.pack('>B', len(ids)) + s16(*ids)
    w('tables.bin', t + s16(1))
    texts = ['Nh\u1ea5n \u2190', 'Nh\u1ea5n \u2192', 'Nh\u1ea5n 5', 'Ho\u00e0n th\u00e0nh!', 'Th\u1ea5t b\u1ea1i']
    s = struct.pack('>H', len(texts))
    for x in texts:
        e = x.encode('utf-8')
        s += struct.pack('>H', len(e)) + e
    w('strings.bin', s)
    for i, st in enumerate(STAGES):
        w('stage%d.bin' % i, stage_file(st))


if __name__ == '__main__':
    main()
