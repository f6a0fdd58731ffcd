"""Puts the AARs that Maven copied to target/aar on the class paths and compiles
the app's resources with theirs into target/app.ap_, the resource apk that
Robolectric loads; the AARs' R classes go to target/generated-sources/aapt."""
import glob, os, re, shutil, subprocess, zipfile

target = "target"
gen = os.path.join(target, "generated-sources", "aapt")
res_dirs, packages = ["src/main/res"], []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aar", scope, "*.aar"))):
        out = aar[:-4]
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(target, classes),
                             [n for n in z.namelist() if not n.startswith("META-INF")])
        res = os.path.join(out, "res")
        if scope == "main" and os.path.isdir(res) and os.listdir(res):
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                with open(values, encoding="utf-8") as f:
                    text = f.read()
                # aapt v1 knows no <id> tag.
                text = re.sub(r"<id(\s)", r'<item type="id"\1', text).replace("</id>", "</item>")
                with open(values, "w", encoding="utf-8") as f:
                    f.write(text)
            res_dirs.append(res)
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen,
           "--extra-packages", ":".join(packages), "-F", os.path.join(target, "app.ap_")]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)
# The app's own R is the committed one.
os.remove(os.path.join(gen, "com", "velvania", "k2", "R.java"))
