#!/usr/bin/env python3
"""Whole-tree mode: compiles every file of src/main/java (the numbered pieces and the hand-written R files
aside) with stubs/libs and the generated R, and reports the errors per file and per part.

  scripts/whole-tree.py [--build-dir target] [--part P3] [--java-only | --kotlin-only]

kotlinc (K2) reads all Kotlin and Java sources, so its errors in .kt files are exact. javac compiles all
Java files against the class path plus <build-dir>/classes, where the include-list build leaves its
classes: a Java file that uses a Kotlin class which is not in the build yet gets an error for it (the
report counts those apart, as "waits on Kotlin").
Writes <build-dir>/whole-tree/: errors.txt (every error, with its lines), files.tsv (part, file,
errors, errors waiting on Kotlin) and prints a summary per part. Run it with a build dir of your own when
others build at the same time (-Dbuild.dir of the pom)."""
import argparse, collections, os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = 'src/main/java'
KOTLIN = '2.2.21'
TOOLS = [('org.jetbrains.kotlin', a, KOTLIN) for a in
         ('kotlin-compiler-embeddable', 'kotlin-stdlib', 'kotlin-script-runtime', 'kotlin-daemon-embeddable')] + [
         ('org.jetbrains.kotlin', 'kotlin-reflect', '1.6.10'),
         ('org.jetbrains.kotlinx', 'kotlinx-coroutines-core-jvm', '1.8.0'),
         ('org.jetbrains.intellij.deps', 'trove4j', '1.0.20200330')]
NUMBERED = re.compile(r'\.\d+\.(java|kt)$')
HAND_R = re.compile(r'(^|/)R(\$\w+)?\.java$')
ERR = re.compile(r'^(\S+\.(?:java|kt)):(\d+)(?::\d+)?: error: (.*)$')


def run(cmd, log=None, **kw):
    if log:
        with open(log, 'w') as f:
            return subprocess.run(cmd, cwd=ROOT, stdout=f, stderr=subprocess.STDOUT, **kw).returncode
    return subprocess.run(cmd, cwd=ROOT, **kw).returncode


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--build-dir', default='target')
    ap.add_argument('--part', help='list only the files of this part')
    ap.add_argument('--java-only', action='store_true')
    ap.add_argument('--kotlin-only', action='store_true')
    a = ap.parse_args()
    bd = os.path.join(ROOT, a.build_dir)
    out = os.path.join(bd, 'whole-tree')
    tools = os.path.join(out, 'tools')
    os.makedirs(tools, exist_ok=True)
    mvn = ['mvn', '-B', '-q', '-o', f'-Dbuild.dir={bd}']
    for g, art, v in TOOLS:
        if not os.path.exists(os.path.join(tools, f'{art}-{v}.jar')):
            if run(['mvn', '-B', '-q', 'dependency:copy', f'-Dartifact={g}:{art}:{v}', f'-DoutputDirectory={tools}'],
                   log=os.path.join(out, 'tools.log')):
                sys.exit(f'could not fetch {g}:{art}:{v}')
    # resources, R and the library classes of the normal build
    if run(mvn + ['generate-sources'], log=os.path.join(out, 'mvn.log')):
        sys.exit(f'mvn generate-sources failed: see {out}/mvn.log')
    cpfile = os.path.join(out, 'classpath.txt')
    if not os.path.exists(cpfile) or os.path.getmtime(cpfile) < os.path.getmtime(os.path.join(ROOT, 'pom.xml')):
        if run(mvn + ['dependency:build-classpath', '-Dmdep.includeScope=compile', f'-Dmdep.outputFile={cpfile}'],
               log=os.path.join(out, 'mvn.log')):
            sys.exit(f'mvn dependency:build-classpath failed: see {out}/mvn.log')
    jars = [p for p in open(cpfile).read().strip().split(':') if p.endswith('.jar')]
    classpath = ':'.join(jars + [os.path.join(bd, 'classes')])

    sources = []
    for d, _, fs in os.walk(os.path.join(ROOT, SRC)):
        for f in fs:
            rel = os.path.relpath(os.path.join(d, f), ROOT)
            if f.endswith(('.java', '.kt')) and not NUMBERED.search(f) and not HAND_R.search(rel):
                sources.append(rel)
    for extra in ('stubs/libs', os.path.relpath(os.path.join(bd, 'generated-sources/android-r'), ROOT)):
        for d, _, fs in os.walk(os.path.join(ROOT, extra)):
            sources += [os.path.relpath(os.path.join(d, f), ROOT) for f in fs if f.endswith(('.java', '.kt'))]
    sources.sort()
    java = [s for s in sources if s.endswith('.java')]

    logs = []
    if not a.java_only:
        args = os.path.join(out, 'kotlinc.args')
        with open(args, 'w') as f:
            f.write('\n'.join(['-d', os.path.join(out, 'kotlin-classes'), '-classpath', classpath, '-jvm-target', '17',
                               '-Xnullability-annotations=@android.annotation:warn', '-Xskip-metadata-version-check',
                               '-nowarn', '-no-stdlib', '-no-reflect'] + sources) + '\n')
        print(f'kotlinc: {sum(s.endswith(".kt") for s in sources)} Kotlin files ...', flush=True)
        run(['java', '-Xmx8g', '-cp', os.path.join(tools, '*'), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '@' + args],
            log=os.path.join(out, 'kotlinc.log'))
        logs.append(os.path.join(out, 'kotlinc.log'))
    if not a.kotlin_only:
        args = os.path.join(out, 'javac.args')
        with open(args, 'w') as f:
            f.write('\n'.join(['-d', os.path.join(out, 'java-classes'), '-cp', classpath, '--release', '17', '-proc:none',
                               '-encoding', 'UTF-8', '-nowarn', '-Xmaxerrs', '1000000', '-Xdiags:compact'] + java) + '\n')
        print(f'javac: {len(java)} Java files ...', flush=True)
        run(['javac', '-J-Xmx6g', '@' + args], log=os.path.join(out, 'javac.log'))
        logs.append(os.path.join(out, 'javac.log'))

    kotlin_classes = set()
    for s in sources:
        if s.endswith('.kt'):
            kotlin_classes.add(os.path.basename(s)[:-3])
            kotlin_classes.add(os.path.basename(s)[:-3] + 'Kt')
            text = open(os.path.join(ROOT, s), errors='replace').read()
            kotlin_classes.update(re.findall(r'^(?:(?:public|internal|open|abstract|sealed|data|enum|annotation|fun|inline|value)\s+)*'
                                             r'(?:class|object|interface)\s+([A-Z]\w*)', text, re.M))
            kotlin_classes.update(re.findall(r'@file:JvmName\("(\w+)"\)', text))
    errors = collections.defaultdict(list)
    for log in logs:
        cur = None
        for line in open(log, errors='replace'):
            m = ERR.match(line.rstrip('\n'))
            if m:
                cur = [m.group(0)]
                errors[m.group(1)].append(cur)
            elif cur is not None and not line.startswith(('warning:', 'Note:')) and not re.match(r'^\d+ errors?$', line.strip()):
                cur.append(line.rstrip('\n'))
    units = dict(l.split('\t')[:2] for l in open(os.path.join(ROOT, 'scripts/parts.tsv')).read().splitlines() if l)

    def part(path):
        if not path.startswith(SRC + '/'):
            return '-'
        pk = '.'.join(path[len(SRC) + 1:].split('/')[:-1])
        while pk and pk not in units:
            pk = pk.rpartition('.')[0]
        return units.get(pk, '?')

    def waits(e):
        text = '\n'.join(e)
        m = (re.search(r'symbol:\s+(?:class|variable) (\w+)', text) or re.search(r"cannot find symbol.*class (\w+)", text)
             or re.search(r'package (?:[\w.]+\.)?([A-Z]\w*) does not exist', text))
        return bool(m and m.group(1) in kotlin_classes)

    with open(os.path.join(out, 'errors.txt'), 'w') as f:
        for path in sorted(errors):
            for e in errors[path]:
                f.write('\n'.join(e) + '\n')
    per_part = collections.defaultdict(lambda: [0, 0, 0, 0])
    with open(os.path.join(out, 'files.tsv'), 'w') as f:
        f.write('part\tfile\terrors\twaits_on_kotlin\n')
        for s in sources:
            p = part(s)
            es = errors.get(s, [])
            w = sum(waits(e) for e in es)
            per_part[p][0] += 1
            per_part[p][1] += bool(es)
            per_part[p][2] += len(es)
            per_part[p][3] += w
            if es and (not a.part or a.part == p):
                f.write(f'{p}\t{s}\t{len(es)}\t{w}\n')
    print(f'{"part":6} {"files":>6} {"with errors":>12} {"errors":>8} {"waits on Kotlin":>16}')
    for p in sorted(per_part):
        n, bad, ne, w = per_part[p]
        print(f'{p:6} {n:6} {bad:12} {ne:8} {w:16}')
    print(f'details: {os.path.relpath(out, ROOT)}/files.tsv and errors.txt')


if __name__ == '__main__':
    main()
