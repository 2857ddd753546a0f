#!/usr/bin/env python3
"""Build step for the Android parts that Maven lacks, run at generate-sources with the project root.

Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), runs
Debian's aapt over the AARs' resources to make their R classes and target/android/resources.ap_,
and points Robolectric at that apk and the manifest.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

root = sys.argv[1]
target = os.path.join(root, "target")
work = os.path.join(target, "android")
shutil.rmtree(work, ignore_errors=True)
resources, packages = [], []
for kind, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aars", kind, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as archive:
            for entry in archive.namelist():
                if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                    with zipfile.ZipFile(archive.open(entry)) as jar:
                        jar.extractall(os.path.join(target, classes))
            if kind != "main":
                continue
            package = re.search(rb'package="([^"]+)"', archive.read("AndroidManifest.xml")).group(1).decode()
            entries = [e for e in archive.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not entries:
                continue
            archive.extractall(os.path.join(work, name), entries)
        # aapt v1 rejects <id name="x"/>, and API 29's framework lacks android:lStar.
        for values in glob.glob(os.path.join(work, name, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as handle:
                text = handle.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if fixed != text:
                with open(values, "w", encoding="utf-8") as handle:
                    handle.write(fixed)
        resources.append(os.path.join(work, name, "res"))
        packages.append(package)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-J", os.path.join(target, "generated-sources", "r"), "-F", os.path.join(work, "resources.ap_"),
           "--extra-packages", ":".join(sorted(set(packages)))]
for res in resources:
    command += ["-S", res]
os.makedirs(os.path.join(target, "generated-sources", "r"), exist_ok=True)
subprocess.run(command, check=True)
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as handle:
    handle.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (
        os.path.join(root, "src/main/AndroidManifest.xml"), os.path.join(work, "resources.ap_")))
