"""Packages the app's and the unpacked AARs' (argv[1]/<name>/) resources with Debian's aapt into
argv[2]/resources.ap_, writes each library's R.java into argv[2]/generated-sources/r, and points
Robolectric at the package (argv[2]/test-classes/com/android/tools/test_config.properties).
Run from the project root."""
import glob, os, re, shutil, subprocess, sys

aar_dir, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# -S order, first wins: dependents before what they depend on; the rest follow alphabetically.
ORDER = ("material lottie media3-exoplayer viewpager2 constraintlayout appcompat appcompat-resources fragment "
         "activity recyclerview transition coordinatorlayout drawerlayout cardview emoji2-views-helper emoji2 "
         "core-ktx core").split()
KEPT = {"com.valnelia.app", "androidx.recyclerview"}  # the first commit holds their R classes
prepared, gen, scratch = build + "/aapt/res", build + "/generated-sources/r", build + "/aapt/scratch"
for d in (prepared, gen, scratch):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
framework_attrs = set(re.findall(r"android:attr/(\w+): flags=0x40000000", dump))

# Copies of the AARs' res/ that aapt v1 (framework 29) reads.
libs = sorted((d for d in os.listdir(aar_dir) if glob.glob(f"{aar_dir}/{d}/res/*/*")),
              key=lambda d: (ORDER.index(d) if d in ORDER else len(ORDER), d))
for lib in libs:
    for sub in os.listdir(f"{aar_dir}/{lib}/res"):
        version = re.search(r"-v(\d+)$", sub)
        if not version or int(version.group(1)) <= 29:
            shutil.copytree(f"{aar_dir}/{lib}/res/{sub}", f"{prepared}/{lib}/{sub}")
files = glob.glob(prepared + "/*/*/*.xml")
texts = {f: open(f, encoding="utf-8").read() for f in files}
macros = {}
for f, t in texts.items():
    macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', t))
    texts[f] = re.sub(r'\s*<macro name="\w+">[^<]*</macro>', "", t)
unknown = lambda m: m.group(1) not in framework_attrs
for f, t in texts.items():
    while "@macro/" in t:
        t = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], t)
    if "/values" in f:
        t = re.sub(r"<id name=", '<item type="id" name=', t).replace("</id>", "</item>")
        t = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
        t = re.sub(r'<attr name="(android:\w+)" format="[^"]*"', r'<attr name="\1"', t)
        t = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: "" if unknown(m) else m.group(0), t)
        t = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: "" if unknown(m) else m.group(0), t)
    else:
        t = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), t)
    texts[f] = t
for lib in libs:  # aapt v1 fails on forward id references: declare every id a library names
    mine = {f: t for f, t in texts.items() if f.startswith(f"{prepared}/{lib}/")}
    declared = {n for f, t in mine.items() if "/values" in f for n in re.findall(r'<item type="id" name="(\w+)"', t)}
    used = {n for t in mine.values() for n in re.findall(r"@\+?id/(\w+)", t)} - declared
    if used:
        os.makedirs(f"{prepared}/{lib}/values", exist_ok=True)
        texts[f"{prepared}/{lib}/values/aapt_ids.xml"] = "<resources>\n%s</resources>\n" % "".join(
            f'    <item type="id" name="{n}" />\n' for n in sorted(used))
for f, t in texts.items():
    open(f, "w", encoding="utf-8").write(t)

command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"] + [a for lib in libs for a in ("-S", f"{prepared}/{lib}")]
if os.path.isdir("src/main/assets"):
    command += ["-A", "src/main/assets"]
subprocess.run(command + ["-F", build + "/resources.ap_", "-J", scratch, "--output-text-symbols", scratch], check=True)
final = {}
for line in open(scratch + "/R.txt"):
    kind, typ, name, value = line.split(None, 3)
    if kind == "int":
        final[typ, name] = value.strip()


def read_symbols(path):
    """(type, name) -> value for plain entries, and styleable name -> [(child, framework id or None)]."""
    plain, arrays, children = {}, {}, {}
    for line in open(path):
        kind, typ, name, value = line.split(None, 3)
        if kind == "int[]":
            arrays[name] = [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", value)]
        elif typ == "styleable":
            children[name] = int(value)
        else:
            plain[typ, name] = value.strip()
    styleables = {name: [] for name in arrays}
    for child, index in children.items():
        owner = max((s for s in arrays if child.startswith(s + "_")), key=len)
        attr = child[len(owner) + 1:]
        styleables[owner].append((attr, arrays[owner][index] if attr.startswith("android_") else None))
    return plain, styleables


# Library R classes: the AAR's own R.txt names, aapt's final ids; styleables rebuilt and sorted by id.
packages = {}
for manifest in glob.glob(aar_dir + "/*/AndroidManifest.xml"):
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    symbols = os.path.dirname(manifest) + "/R.txt"
    if package not in KEPT and os.path.exists(symbols) and os.path.getsize(symbols):
        plain, styleables = read_symbols(symbols)
        packages.setdefault(package, ({}, {}))[0].update(plain)
        packages[package][1].update(styleables)
for package, (plain, styleables) in packages.items():
    classes, missing = {}, [f"{typ}.{name}" for typ, name in plain if (typ, name) not in final]
    for (typ, name) in sorted(plain.keys() & final.keys()):
        classes.setdefault(typ, []).append(f"        public static int {name} = {final[typ, name]};")
    if missing:  # only in dropped -v31+ dirs, or from older versions of a dependency
        print(f"android_res: {package}.R leaves out {len(missing)} unpackaged entries, e.g. {missing[0]}")
    for name, attrs in sorted(styleables.items()):
        ids = sorted((fid if fid is not None else int(final["attr", attr], 16), attr) for attr, fid in attrs)
        lines = classes.setdefault("styleable", [])
        lines.append(f"        public static int[] {name} = {{ {', '.join(f'0x{i:08x}' for i, _ in ids)} }};")
        lines += [f"        public static int {name}_{attr} = {index};" for index, (_, attr) in enumerate(ids)]
    body = "".join(f"    public static final class {typ} {{\n" + "\n".join(lines) + "\n    }\n"
                   for typ, lines in sorted(classes.items()))
    os.makedirs(f"{gen}/{package.replace('.', '/')}", exist_ok=True)
    with open(f"{gen}/{package.replace('.', '/')}/R.java", "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")

os.makedirs(build + "/test-classes/com/android/tools", exist_ok=True)
with open(build + "/test-classes/com/android/tools/test_config.properties", "w") as out:
    out.write(f"android_resource_apk={build}/resources.ap_\n"
              f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
              "android_custom_package=com.valnelia.app\n")
