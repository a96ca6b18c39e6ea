"""Unpacks the AARs that Maven copied (argv[1]/<name>.aar) into argv[1]/<name>/, and their
classes (classes.jar and libs/*.jar) into the class output directory argv[2]."""
import glob, io, os, sys, zipfile

aar_dir, classes_dir = sys.argv[1], sys.argv[2]
for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
    out = aar[:-4]
    if os.path.isdir(out) and os.path.getmtime(out) >= os.path.getmtime(aar):
        continue
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(classes_dir, [n for n in jar.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
