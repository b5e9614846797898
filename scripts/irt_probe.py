#!/usr/bin/env python3
"""Compiles the irt candidate sources (parts 003-046 and irt/src/main/java, one copy of each duplicate)
with javac as Maven does, to see what does not compile yet.

  python3 scripts/irt_probe.py                 one pass over every candidate; errors in irt/target/probe-errors.txt
  python3 scripts/irt_probe.py --grep TEXT     the same, printing the error blocks that contain TEXT
                               --out FILE     where the full output goes
  python3 scripts/irt_probe.py --update-pom    drops failing files (and the files that use them) until the rest
                                               compiles, and writes that list into irt/pom.xml (not-built block)
                 --update-pom --exact          the same, dropping only the files javac reports, pass after pass
                                               (slower; leaves out fewer files)
Run from the repository root."""
import os, re, subprocess, sys, tempfile, collections

ROOT = os.getcwd()
POM = os.path.join(ROOT, "irt", "pom.xml")
TARGET = os.path.join(ROOT, "irt", "target")


def pom_lists():
    pom = open(POM).read()
    includes = re.findall(r"<include>(.*?)/\*\*/\*\.java</include>", pom)
    dup = pom[pom.index("<!-- duplicates:begin -->"):pom.index("<!-- duplicates:end -->")]
    excludes = re.findall(r"<exclude>(.*?)</exclude>", dup)
    return pom, includes, excludes


def excluded(path, excludes):
    for e in excludes:
        if e.startswith("**/"):
            if re.search(re.escape(e[3:]).replace(r"\*", "[^/]*") + "$", path):
                return True
        elif path == e:
            return True
    return False


def candidates():
    _, includes, excludes = pom_lists()
    out = []
    for inc in includes:
        for d, _, fs in os.walk(os.path.join(ROOT, inc)):
            for f in fs:
                if f.endswith(".java"):
                    rel = os.path.relpath(os.path.join(d, f), ROOT)
                    if not excluded(rel, excludes):
                        out.append(rel)
    return sorted(out)


def classpath():
    cpfile = os.path.join(TARGET, "classpath.txt")
    if not os.path.exists(cpfile) or os.path.getmtime(cpfile) < os.path.getmtime(POM):
        subprocess.run(["mvn", "-q", "-f", POM, "dependency:build-classpath",
                        "-Dmdep.outputFile=" + cpfile], check=True)
    return open(cpfile).read().strip()


def javac(files):
    with tempfile.TemporaryDirectory() as out:
        args = os.path.join(out, "args")
        open(args, "w").write("\n".join(files))
        r = subprocess.run(["javac", "-J-Xmx6g", "-d", out, "-cp", classpath(), "--release", "17", "-parameters",
                            "-encoding", "UTF-8", "-nowarn", "-implicit:none", "-Xmaxerrs", "1000000",
                            "-XDshould-stop.ifError=FLOW", "@" + args], capture_output=True, text=True, cwd=ROOT)
    text = r.stdout + r.stderr
    blocks = re.split(r"\n(?=\S+\.java:\d+: error:)", "\n" + text)
    errs = collections.defaultdict(list)
    for b in blocks:
        m = re.match(r"(\S+\.java):\d+: error:", b.strip())
        if m:
            errs[os.path.relpath(os.path.join(ROOT, m.group(1)), ROOT)].append(b.strip())
    return text, errs


def declared(path):
    src = open(os.path.join(ROOT, path), encoding="utf-8", errors="replace").read()
    m = re.search(r"^\s*package\s+([\w.]+)\s*;", src, re.M)
    pkg = m.group(1) if m else ""
    return pkg, os.path.basename(path)[:-5], src


def users_closure(failing, files):
    info = {}
    for f in files:
        pkg, name, src = declared(f)
        prefixes = set()
        for tok in set(re.findall(r"[A-Za-z_]\w*(?:\.[A-Za-z_]\w*)*", src)):
            parts = tok.split(".")
            for i in range(1, len(parts) + 1):
                prefixes.add(".".join(parts[:i]))
        wild = set(re.findall(r"^\s*import\s+([\w.]+)\.\*\s*;", src, re.M)) | {pkg}
        info[f] = (pkg, name, prefixes, wild)
    bad = set(failing)
    while True:
        names = {(info[f][0], info[f][1]) for f in bad}
        added = set()
        for f in files:
            if f in bad:
                continue
            _, _, prefixes, wild = info[f]
            if any((p + "." + n) in prefixes or (p in wild and n in prefixes) for p, n in names):
                added.add(f)
        if not added:
            return bad
        bad |= added


def write_pom(notbuilt):
    pom = open(POM).read()
    a = pom.index("<!-- not-built:begin -->") + len("<!-- not-built:begin -->")
    b = pom.index("<!-- not-built:end -->")
    body = "".join("\n            <exclude>%s</exclude>" % f for f in sorted(notbuilt))
    open(POM, "w").write(pom[:a] + body + "\n            " + pom[b:])


def main():
    os.makedirs(TARGET, exist_ok=True)
    files = candidates()
    if "--update-pom" in sys.argv:
        own = [f for f in files if not f.startswith("irt/")]
        bad = set()
        while True:
            text, errs = javac([f for f in files if f not in bad])
            if not errs:
                break
            new = bad | set(errs) if "--exact" in sys.argv else users_closure(bad | set(errs), files)
            print("failing %d, with their users %d" % (len(errs), len(new - bad)), flush=True)
            bad = new
        broken_own = sorted(f for f in bad if f.startswith("irt/"))
        if broken_own:
            print("module's own files not built yet:\n" + "\n".join(broken_own))
        write_pom(bad)
        print("irt: %d first-commit files built, %d not yet" % (len(own) - len([f for f in bad if f in own]),
                                                           len([f for f in bad if f in own])))
        return
    text, errs = javac(files)
    out = sys.argv[sys.argv.index("--out") + 1] if "--out" in sys.argv else os.path.join(TARGET, "probe-errors.txt")
    open(out, "w").write(text)
    if "--grep" in sys.argv:
        key = sys.argv[sys.argv.index("--grep") + 1]
        for f in sorted(errs):
            for b in errs[f]:
                if key in b:
                    print(b)
    print("%d files with errors, %d errors; full output in %s" % (len(errs), sum(map(len, errs.values())), out))


if __name__ == "__main__":
    main()
