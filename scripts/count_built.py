#!/usr/bin/env python3
"""Prints, for each module, how many first-commit Java files it compiles and how many it leaves out.
A first-commit file that a module compiles now lies in the module's src/main/java; one left out still lies
in its numbered part. Run from the repository root."""
import os, subprocess

MODULES = {  # module -> the numbered parts of the first commit whose files it compiles
    "evo": range(1, 3), "irt": range(3, 47), "jet-management": [48], "grpc": [49]}


def first_commit_files():
    first = subprocess.run(["git", "rev-list", "--max-parents=0", "HEAD"], capture_output=True,
                           text=True, check=True).stdout.split()[0]
    out = subprocess.run(["git", "ls-tree", "-r", "--name-only", first], capture_output=True,
                         text=True, check=True).stdout.split("\n")
    return [f for f in out if f.endswith(".java")]


def main():
    files = first_commit_files()
    total_built = 0
    for module, parts in MODULES.items():
        mine = [f for f in files if f[:3].isdigit() and int(f[:3]) in parts]
        out = [f for f in mine if os.path.exists(f)]
        built = [f for f in mine if not os.path.exists(f)
                 and os.path.exists(os.path.join(module, "src/main/java", f.split("/src/main/java/", 1)[1]))]
        merged = len(mine) - len(out) - len(built)  # pieces A.N.java, now inside A.java
        total_built += len(built)
        print("%-15s %5d first-commit files compiled, %4d left out, %3d merged into another (of %d)"
              % (module, len(built), len(out), merged, len(mine)))
    rest = [f for f in files if f[:3].isdigit() and not any(int(f[:3]) in p for p in MODULES.values())]
    print("%-15s %5d first-commit files compiled, %4d left out (part 047, see README)" % ("(no module)", 0, len(rest)))
    print("all            %5d of %d first-commit Java files compiled" % (total_built, len(files)))


if __name__ == "__main__":
    main()
