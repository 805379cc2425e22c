#!/usr/bin/env python3
"""Writes src/main/resources/bin/quest.bin and scriptN.bin (big-endian, read by QuestList).

quest.bin: u16 flags, flags x u8 type (0 kept across a new game, 1 reset by a new game, 2 reset per stage);
  u16 quests x {UTF title, description, acceptText, finishText; i16 kind, status, bonusType1, bonusValue1,
  bonusType2, bonusValue2, skillId, skillCount, itemId, itemCount} (-32768 = none);
  u16 sets x {i16 count, count x i16 quest id}.
scriptN.bin: i16 start script (-1 none); u16 scripts, scripts x i16 offset; u16 len, len x i16 code;
  u16 texts x {UTF text, u16 n, n x i16 signs (pos, kind, arg)}; u16 choices x {UTF text, u16 n, n x i16 signs,
  u16 items, items x UTF}. Text markup: [n] new line, [cK] colour/font style K, [eK] expression K, [r] reset.
"""
import os
import re
import struct
import sys

sys.path.insert(0, os.path.dirname(__file__))
import make_data as D  # noqa: E402

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin')
OPS = dict(END=0, DIALOG=5, CHOICE=1, IF_CHOICE=3, SET_FLAG=2, IF_FLAG=3, QUEST=1, PAN=3, PICTURE=3, RUN=2,
           TIMER=1, KEY=1, MENU=2, SAVE=1, NEW_GAME=1, JUMP=1, SET_QUEST=2, IF_QUEST=3, SCREEN=1)
CODE = {k: i for i, k in enumerate(OPS)}
NONE = -32768
F_NO_SCROLL, F_CHALLENGE, F_FULL = 10, 11, 73
FLAG_TYPES = [1] * 128
FLAG_TYPES[F_NO_SCROLL] = FLAG_TYPES[F_CHALLENGE] = 2
FLAG_TYPES[F_FULL] = 0

QUESTS = [  # title, description, accept, finish, kind, bonus1, bonus2, (skill id, n), (item id, n)
    ('L\u1eddi ch\u00e0o', 'H\u00e3y \u0111\u1ebfn ch\u00e0o tr\u01b0\u1edfng l\u00e0ng \u1edf \u0111\u1ea7u l\u00e0ng.',
     '\u0110i \u0111i, tr\u01b0\u1edfng l\u00e0ng \u0111ang \u0111\u1ee3i #b\u1ea1n \u1edf \u0111\u1ea7u l\u00e0ng.',
     'T\u1ed1t l\u1eafm! \u0110\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng c\u1ee7a b\u1ea1n.', 0, (14, 300), (35, 40), (0, 3), (2, 1)),
    ('Th\u1eed th\u00e1ch th\u1eddi gian',
     'V\u01b0\u1ee3t qua th\u1eed th\u00e1ch: ch\u1ea1y t\u1edbi c\u1ed9t m\u1ed1c tr\u01b0\u1edbc khi h\u1ebft gi\u1edd.',
     'H\u00e3y t\u00ecm c\u1ed9t th\u1eed th\u00e1ch gi\u1eefa l\u00e0ng.',
     'Nhanh th\u1eadt! Nh\u1eadn l\u1ea5y ph\u1ea7n th\u01b0\u1edfng.', 1, (4, 3), (19, 1), (14, 2), None),
]
SETS = [[0, 1]]


def s16(*v):
    return struct.pack('>%dh' % len(v), *v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def marked(text):
    """Strips the markup; returns (text, signs)."""
    out, signs = '', []
    for part in re.split(r'(\[[a-z]\d*\])', text):
        m = re.fullmatch(r'\[([ncer])(\d*)\]', part)
        if not m:
            out += part
            continue
        kind = {'n': 0, 'e': 1, 'c': 2, 'r': 3}[m.group(1)]
        assert all(p != len(out) for p in signs[0::3]), text
        signs += [len(out), kind, int(m.group(2) or 0)]
    return out, signs


class Stage:
    def __init__(self, start=-1):
        self.start, self.scripts, self.texts, self.choices = start, {}, [], []

    def text(self, t):
        self.texts.append(marked(t))
        return len(self.texts) - 1

    def choice(self, t, items):
        self.choices.append(marked(t) + (items,))
        return len(self.choices) - 1

    def script(self, n, *cmds):
        self.scripts[n] = cmds

    def build(self):
        code, offsets = [], []
        for n in range(max(self.scripts, default=-1) + 1):
            offsets.append(len(code))
            labels, fix = {}, []
            for c in self.scripts.get(n, [('END',)]):
                if isinstance(c, str):
                    labels[c] = len(code)
                    continue
                assert len(c) == OPS[c[0]] + 1, c
                code.append(CODE[c[0]])
                for a in c[1:]:
                    if isinstance(a, str):
                        fix.append((len(code), a))
                        a = 0
                    code.append(a)
            for pos, label in fix:
                code[pos] = labels[label]
        b = s16(self.start) + struct.pack('>H', len(offsets)) + s16(*offsets) + struct.pack('>H', len(code)) + s16(*code)
        b += struct.pack('>H', len(self.texts))
        for t, signs in self.texts:
            b += utf(t) + struct.pack('>H', len(signs)) + s16(*signs)
        b += struct.pack('>H', len(self.choices))
        for t, signs, items in self.choices:
            b += utf(t) + struct.pack('>H', len(signs)) + s16(*signs) + struct.pack('>H', len(items))
            b += b''.join(utf(i) for i in items)
        return b


def actor_with(stage, script, types=(D.NPC, D.TRIGGER)):
    """Index of the actor of `stage` that starts `script` (params[0]), or -1."""
    for i, a in enumerate(D.STAGES[stage]['actors']):
        if a[0] in types and a[14] > 0 and a[15] == script:
            return i
    return -1


def actor_of(stage, type_):
    return next((i for i, a in enumerate(D.STAGES[stage]['actors']) if a[0] == type_), -1)


def dialog(s, who, text, mode=0, align=0, portrait=0):
    return ('DIALOG', who, mode, align, portrait, s.text(text))


def title():
    s = Stage(start=0)
    s.script(0, ('NEW_GAME', 1))
    return s


def field():
    s = Stage()
    elder, giver, perf = actor_with(1, 1), actor_with(1, 2), actor_with(1, 5)
    key = actor_of(1, D.GATE)
    runs = D.STAGES[1].get('runs', [])
    run_actor = runs[0][0][0] if runs else -1
    for name, v in (('elder NPC [1]', elder), ('giver NPC [2]', giver), ('performer NPC [5]', perf),
                    ('key prompt (GATE type)', key), ('run 0', run_actor)):
        if v < 0:
            print('make_scripts: stage 1 has no', name)
    s.script(1,  # elder: dialog pages and signs, a choice; story picture, camera pan, save, rest (screen 7)
             ('IF_QUEST', 0, 1, 'greet'),
             dialog(s, elder, 'Ch\u00e0o [c1]ng\u01b0\u1eddi l\u1eef kh\u00e1ch[r]! Ta l\u00e0 tr\u01b0\u1edfng l\u00e0ng '
                              '[c2]R\u1eebng L\u00ea[r].[n]D\u1ea1o n\u00e0y [e2]qu\u00e1i v\u1eadt k\u00e9o \u0111\u1ebfn '
                              '\u0111\u00f4ng l\u1eafm, ai c\u0169ng lo s\u1ee3. [e1]Ng\u01b0\u01a1i [c3]c\u00f3 mu\u1ed1n '
                              'nghe chuy\u1ec7n c\u1ee7a l\u00e0ng ta kh\u00f4ng?'),
             'menu',
             ('CHOICE', s.choice('Ng\u01b0\u01a1i mu\u1ed1n g\u00ec?', ['Chuy\u1ec7n x\u01b0a', 'Ng\u1eafm c\u1ea3nh',
                                                                    'Ngh\u1ec9 ch\u00e2n', 'T\u1ea1m bi\u1ec7t'])),
             ('IF_CHOICE', 0, 0, 'story'), ('IF_CHOICE', 0, 1, 'view'), ('IF_CHOICE', 0, 2, 'rest'),
             dialog(s, elder, '\u0110i \u0111\u01b0\u1eddng c\u1ea9n th\u1eadn nh\u00e9!', mode=1, portrait=-1),
             ('END',),
             'story',
             ('PICTURE', 0, 0, s.text('Ng\u00e0y x\u01b0a, [c1]R\u1eebng L\u00ea[r] y\u00ean b\u00ecnh. R\u1ed3i m\u1ed9t '
                                      '\u0111\u00eam, c\u00e1nh c\u1ed5ng ph\u01b0\u01a1ng \u0111\u00f4ng m\u1edf ra v\u00e0 '
                                      'qu\u00e1i v\u1eadt tr\u00e0n v\u00e0o.[n]T\u1eeb \u0111\u00f3 d\u00e2n l\u00e0ng '
                                      'ch\u1edd m\u1ed9t ng\u01b0\u1eddi anh h\u00f9ng.')),
             dialog(s, elder, '[e3]Ng\u01b0\u01a1i ch\u00ednh l\u00e0 ng\u01b0\u1eddi \u0111\u00f3 ch\u0103ng?'),
             ('END',),
             'view',
             dialog(s, elder, 'Nh\u00ecn v\u1ec1 ph\u00eda \u0111\u00f4ng k\u00eca.', align=1),
             ('PAN', 1180, 220, 8),
             dialog(s, -1, '...', mode=2, portrait=-1),
             ('PAN', -1, 0, 8),
             dialog(s, elder, 'C\u00e1nh c\u1ed5ng \u0111\u00f3 d\u1eabn t\u1edbi b\u1ea3n \u0111\u1ed3 l\u1edbn.'),
             ('END',),
             'rest',
             ('CHOICE', s.choice('Ngh\u1ec9 ch\u00e2n \u1edf \u0111\u00e2y?', ['L\u01b0u tr\u00f2 ch\u01a1i',
                                                                       'T\u1ea1m d\u1eebng', 'Th\u00f4i'])),
             ('IF_CHOICE', 1, 1, 'pause'), ('IF_CHOICE', 1, 2, 'end'),
             ('SAVE', s.text('\u0110\u00e3 l\u01b0u tr\u00f2 ch\u01a1i.')),
             'end', ('END',),
             'pause', ('SCREEN', 7),
             'greet',
             ('SET_QUEST', 0, 99),
             dialog(s, elder, 'Ng\u01b0\u01a1i \u0111\u1ebfn ch\u00e0o ta \u01b0? [e2]T\u1ed1t l\u1eafm, h\u00e3y b\u00e1o '
                              'l\u1ea1i v\u1edbi ng\u01b0\u1eddi giao vi\u1ec7c.'),
             ('JUMP', 'menu'))
    s.script(2,  # quest giver and services: quest board, shop, exchange, upgrade, skills
             dialog(s, giver, 'Ta c\u00f3 vi\u1ec7c cho ng\u01b0\u01a1i, v\u00e0 c\u1ea3 h\u00e0ng \u0111\u1ec3 b\u00e1n.', align=1, portrait=1),
             ('CHOICE', s.choice('Ng\u01b0\u01a1i c\u1ea7n g\u00ec?', ['Nhi\u1ec7m v\u1ee5', 'C\u1eeda h\u00e0ng',
                                                                   'Th\u1ee3 r\u00e8n', 'T\u1ea1m bi\u1ec7t'])),
             ('IF_CHOICE', 2, 0, 'quest'), ('IF_CHOICE', 2, 1, 'shop'), ('IF_CHOICE', 2, 2, 'smith'),
             ('END',),
             'quest', ('QUEST', 1), ('END',),
             'shop',
             ('CHOICE', s.choice('C\u1eeda h\u00e0ng', ['Mua v\u1eadt ph\u1ea9m', '\u0110\u1ed5i nguy\u00ean li\u1ec7u',
                                                      'Th\u00f4i'])),
             ('IF_CHOICE', 3, 0, 'buy'), ('IF_CHOICE', 3, 1, 'trade'), ('END',),
             'buy', ('MENU', 18, 1), ('END',),
             'trade', ('MENU', 20, 0), ('END',),
             'smith',
             ('CHOICE', s.choice('Th\u1ee3 r\u00e8n', ['N\u00e2ng c\u1ea5p trang b\u1ecb', 'H\u1ecdc k\u1ef9 n\u0103ng',
                                                     'Th\u00f4i'])),
             ('IF_CHOICE', 4, 0, 'upgrade'), ('IF_CHOICE', 4, 1, 'skills'), ('END',),
             'upgrade', ('MENU', 12, 0), ('END',),
             'skills', ('MENU', 13, 0), ('END',))
    s.script(3,  # challenge post (trigger): key-sequence prompt, then a countdown
             ('IF_FLAG', F_CHALLENGE, 1, 'end'),
             ('CHOICE', s.choice('C\u1ed9t th\u1eed th\u00e1ch: nh\u1eadp m\u1eadt l\u1ec7nh r\u1ed3i ch\u1ea1y t\u1edbi '
                                 'c\u1ed9t m\u1ed1c trong 40 gi\u00e2y?', ['Ch\u1ea5p nh\u1eadn', 'Th\u00f4i'])),
             ('IF_CHOICE', 5, 1, 'end'),
             ('KEY', key),
             ('SET_FLAG', F_CHALLENGE, 1), ('SET_FLAG', F_NO_SCROLL, 1),
             ('TIMER', 40),
             'end', ('END',))
    s.script(4,  # goal post (trigger): stops the countdown, completes quest 1
             ('IF_FLAG', F_CHALLENGE, 0, 'end'),
             ('TIMER', 0), ('SET_FLAG', F_CHALLENGE, 0), ('SET_FLAG', F_NO_SCROLL, 0),
             ('IF_QUEST', 1, 1, 'done'),
             dialog(s, -1, 'Th\u1eed th\u00e1ch ho\u00e0n th\u00e0nh!', mode=1, portrait=-1),
             ('END',),
             'done', ('SET_QUEST', 1, 99),
             dialog(s, -1, 'Th\u1eed th\u00e1ch ho\u00e0n th\u00e0nh! H\u00e3y b\u00e1o l\u1ea1i v\u1edbi ng\u01b0\u1eddi giao '
                           'vi\u1ec7c.', mode=1, portrait=-1),
             'end', ('END',))
    s.script(5,  # performer: a scripted actor run (left soft skips it), then he is gone
             dialog(s, perf, 'Xem ta bi\u1ec3u di\u1ec5n n\u00e0y!', portrait=2),
             ('RUN', 0, run_actor),
             dialog(s, -1, 'Ng\u01b0\u1eddi bi\u1ec3u di\u1ec5n \u0111\u00e3 \u0111i m\u1ea5t.', mode=1, portrait=-1),
             ('END',))
    return s


def gate_stage():
    s = Stage()
    s.script(4, dialog(s, actor_with(3, 4), 'Ph\u00eda sau c\u1ed5ng l\u00e0 v\u00f9ng \u0111\u1ea5t c\u1ee7a b\u1ea3n '
                                            '\u0111\u1ea7y \u0111\u1ee7.'), ('END',))
    s.script(5, dialog(s, actor_with(3, 5), 'Ngh\u1ec9 ch\u00e2n m\u1ed9t ch\u00fat ch\u1ee9?', align=1),
             ('CHOICE', s.choice('Ng\u01b0\u01a1i c\u1ea7n g\u00ec?', ['Mua v\u1eadt ph\u1ea9m', 'L\u01b0u tr\u00f2 ch\u01a1i',
                                                                   'Th\u00f4i'])),
             ('IF_CHOICE', 0, 0, 'buy'), ('IF_CHOICE', 0, 2, 'end'),
             ('SAVE', s.text('\u0110\u00e3 l\u01b0u tr\u00f2 ch\u01a1i.')), ('END',),
             'buy', ('MENU', 18, 1),
             'end', ('END',))
    return s


def main():
    os.makedirs(OUT, exist_ok=True)
    q = struct.pack('>H', len(FLAG_TYPES)) + bytes(FLAG_TYPES) + struct.pack('>H', len(QUESTS))
    for title_, desc, acc, fin, kind, b1, b2, skill, item in QUESTS:
        q += utf(title_) + utf(desc) + utf(acc) + utf(fin)
        q += s16(kind, 0, *(b1 or (NONE, NONE)), *(b2 or (NONE, NONE)), *(skill or (NONE, 0)), *(item or (NONE, 0)))
    q += struct.pack('>H', len(SETS)) + b''.join(s16(len(st), *st) for st in SETS)
    open(os.path.join(OUT, 'quest.bin'), 'wb').write(q)
    stages = [title(), field(), Stage(), gate_stage()]
    for i in range(len(D.STAGES)):
        st = stages[i] if i < len(stages) else Stage()
        open(os.path.join(OUT, 'script%d.bin' % i), 'wb').write(st.build())


if __name__ == '__main__':
    main()
