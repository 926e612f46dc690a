#!/usr/bin/env python3
"""Build step Maven runs before javac (see pom.xml): unpacks the AARs, compiles the app's and the
libraries' res/ with Debian's aapt into target/resources.ap_ and the app's R, and writes each
library's R from its own R.txt with the app's ids."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, "target")
gen = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar_dir, classes_dir):
    """Unzips every AAR under aar_dir; its jars go into classes_dir. Returns the unpacked folders."""
    folders = []
    for aar in sorted(glob.glob(os.path.join(target, aar_dir, "*", "*.aar"))):
        folder = os.path.join(target, "aar", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/versions/")
                                               and n != "module-info.class"])
        folders.append(folder)
    return folders


def aapt_v1(text, macros):
    """Rewrites the resource syntax aapt v1 rejects into forms it reads."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return text


def copy_res(folder):
    res = os.path.join(folder, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    out = os.path.join(target, "aar-res", os.path.basename(folder))
    shutil.rmtree(out, ignore_errors=True)
    macros = {}
    for values in glob.glob(os.path.join(res, "values*", "*.xml")):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    for sub in os.listdir(res):
        version = re.search(r"-v(\d+)$", sub)
        if version and int(version.group(1)) >= 30:
            continue
        for name in os.listdir(os.path.join(res, sub)):
            source = os.path.join(res, sub, name)
            os.makedirs(os.path.join(out, sub), exist_ok=True)
            if name.endswith(".xml"):
                text = aapt_v1(open(source, encoding="utf-8").read(), macros)
                if sub.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                open(os.path.join(out, sub, name), "w", encoding="utf-8").write(text)
            else:
                shutil.copy(source, os.path.join(out, sub, name))
    return out


def library_r(folder, ids, packages):
    """Collects folder's R.txt symbols under its manifest's package, each taking the app's value."""
    r_txt = os.path.join(folder, "R.txt")
    if not os.path.exists(r_txt):
        return
    package = re.search(r'package="([^"]+)"', open(os.path.join(folder, "AndroidManifest.xml")).read()).group(1)
    for line in open(r_txt):
        kind, rtype, name = line.split()[:3]
        value = ids.get((rtype, name), "{ }" if kind == "int[]" else "0")
        packages.setdefault(package, {}).setdefault(rtype, {})[name] = f"        public static {kind} {name} = {value};"


main_aars = unpack("aars", os.path.join(target, "classes"))
unpack("test-aars", os.path.join(target, "test-aar-classes"))
res_dirs = [r for r in (copy_res(f) for f in main_aars) if r]
os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", framework, "-F", os.path.join(target, "resources.ap_"), "-J", gen, "--output-text-symbols", target]
subprocess.run(command, check=True)
ids = {}
for line in open(os.path.join(target, "R.txt")):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    ids[(rtype, name)] = value
packages = {}
for folder in main_aars:
    library_r(folder, ids, packages)
for package, classes in packages.items():
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, lines in classes.items():
            out.write(f"    public static final class {rtype} {{\n" + "\n".join(lines.values()) + "\n    }\n")
        out.write("}\n")
