#!/usr/bin/env python3
"""Regenerates src/main/res/values/public.xml: pins every resource defined under src/main/res to its id in R.java.
Run from the repository root (or give its path as argv[1]) after adding or removing a resource."""
import os, re, sys, xml.etree.ElementTree as ET
root = sys.argv[1] if len(sys.argv) > 1 else '.'
rjava = open(os.path.join(root, 'src/main/java/com/zensatix/yundong/R.java'), encoding='utf-8').read()
ids = {}
cls = None
for line in rjava.splitlines():
    m = re.search(r'static final class (\w+)', line)
    if m: cls = m.group(1); continue
    m = re.search(r'static final int (\w+) = (\d+);', line)
    if m and cls != 'styleable': ids[(cls, m.group(1))] = int(m.group(2))
res = os.path.join(root, 'src/main/res')
found = set()
VALTAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'string-array': 'array',
           'integer-array': 'array', 'array': 'array', 'drawable': 'drawable', 'attr': 'attr', 'bool': 'bool', 'integer': 'integer'}
for d in sorted(os.listdir(res)):
    t = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        p = os.path.join(res, d, f)
        if t == 'values':
            if f == 'public.xml': continue
            for el in ET.parse(p).getroot().iter():
                name = el.get('name')
                if not name: continue
                if el.tag == 'item' and el.get('type'): found.add((el.get('type'), name))
                elif el.tag in VALTAGS and not name.startswith('android:'): found.add((VALTAGS[el.tag], name))
        else:
            found.add((t, f.split('.')[0]))
missing = sorted(k for k in found if k not in ids)
if missing:
    print('NOT IN R.java (remove or rename):', missing); sys.exit(1)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource to its id in R.java. -->', '<resources>']
for k in sorted(found, key=lambda k: ids[k]):
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (k[0], k[1], ids[k]))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
print('public.xml: %d resources pinned' % len(found))
