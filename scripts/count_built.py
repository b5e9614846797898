#!/usr/bin/env python3
"""Prints, for each module, how many first-commit Java files it compiles and how many it leaves out,
from the exclusion lists in the module poms. Run from the repository root."""
import fnmatch, os, re, subprocess

MODULES = {  # module -> the numbered parts it compiles in place
    "evo": range(1, 3), "irt": range(3, 47), "jet-management": [48], "grpc": [49]}


def first_commit_files():
    first = subprocess.run(["git", "rev-list", "--max-parents=0", "HEAD"], capture_output=True,
                           text=True, check=True).stdout.split()[0]
    out = subprocess.run(["git", "ls-tree", "-r", "--name-only", first], capture_output=True,
                         text=True, check=True).stdout.split("\n")
    return [f for f in out if f.endswith(".java")]


def excludes(module):
    pom = os.path.join(module, "pom.xml")
    if not os.path.exists(pom):
        return None
    return re.findall(r"<exclude>(.*?)</exclude>", open(pom).read())


def left_out(path, patterns):
    for p in patterns:
        if "*" in p:
            if fnmatch.fnmatch(path, p) or fnmatch.fnmatch(os.path.basename(path), p.split("/")[-1]):
                return True
        elif path == p or path.endswith("/" + p):
            return True
    return False


def main():
    files = first_commit_files()
    total_built = 0
    for module, parts in MODULES.items():
        mine = [f for f in files if f[:3].isdigit() and int(f[:3]) in parts]
        pats = excludes(module)
        if pats is None:
            print("%-15s no module yet: %d files not built" % (module, len(mine)))
            continue
        merged = [f for f in mine if not os.path.exists(f)]  # pieces A.N.java, now inside A.java
        out = [f for f in mine if f not in merged and left_out(f, pats)]
        built = len(mine) - len(out) - len(merged)
        total_built += built
        print("%-15s %5d first-commit files compiled, %4d left out, %3d merged into another (of %d)"
              % (module, built, len(out), len(merged), len(mine)))
    rest = [f for f in files if f[:3].isdigit() and not any(int(f[:3]) in p for p in MODULES.values())]
    print("%-15s %5d first-commit files compiled, %4d left out (part 047, see README)" % ("(no module)", 0, len(rest)))
    print("all            %5d of %d first-commit Java files compiled" % (total_built, len(files)))


if __name__ == "__main__":
    main()
