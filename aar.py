#!/usr/bin/env python3
"""Puts the AARs that Maven copied to target/aar where the compiler and the tests see them.

Their classes go into target/classes; their res/ folders are made readable for Debian's aapt 1
(which knows no aapt2 syntax) and linked with the app's res/ into target/res.ap_, writing R for
the app and for every library package, compiled into target/classes."""
import glob, io, os, re, shutil, subprocess, zipfile

T = "target"
FIXES = [(r"<id name=", '<item type="id" name='),  # aapt2's short id form
         (r'"@id/', '"@+id/'),  # ids used before the layout that defines them
         (r'<attr format="[^"]*" name="android:', '<attr name="android:'),
         (r'<attr name="android:lStar"/>', ""),  # API 31: read through the app's lStar, below
         (r'<dimen name="(\w+)">(\d+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>')]

packages, res = [], []
shutil.rmtree(f"{T}/res", ignore_errors=True)
for aar in sorted(glob.glob(f"{T}/aar/*.aar")):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" in z.namelist():
            zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))).extractall(f"{T}/classes")
        if not any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
            continue
        # API 31 resources (dynamic colours) name what Debian's API 29 framework lacks: left out
        z.extractall(f"{T}/res/{name}", [n for n in z.namelist() if re.match(r"res/(?!.*-v3\d/)", n)])
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1])
        res.append(f"{T}/res/{name}/res")

files = {f: open(f, encoding="utf-8").read() for d in res for f in glob.glob(f"{d}/**/*.xml", recursive=True)}
macros = {}
for f, text in files.items():
    for m, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[m] = v
    files[f] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
for f, text in files.items():
    for pattern, replacement in FIXES:
        text = re.sub(pattern, replacement, text)
    while "@macro/" in text:  # a macro's value can name another macro
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m[1]], text)
    open(f, "w", encoding="utf-8").write(text)

os.makedirs(f"{T}/gen", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                *[a for d in res for a in ("-S", d)], "--auto-add-overlay",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", f"{T}/gen",
                "--extra-packages", ":".join(packages), "-F", f"{T}/res.ap_"], check=True)
r_files = glob.glob(f"{T}/gen/**/R.java", recursive=True)
for f in r_files:
    text = open(f).read()
    open(f, "w").write(re.sub(r"(int ColorStateListItem_)lStar( = \d+;)", r"\g<0> public static final \1android_lStar\2", text))
subprocess.run(["javac", "-nowarn", "-d", f"{T}/classes", *r_files], check=True)
