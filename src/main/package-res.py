#!/usr/bin/env python3
"""Packages src/main/res, the assets and the manifest with Debian's aapt for Robolectric.

R.java is the project's own and stays: res/values/public.xml, written here from R.java for each
resource that res/ holds, gives every resource the id that R.java gives it.
Usage: package-res.py FRAMEWORK_RES_APK BUILD_DIR"""
import glob, os, re, shutil, subprocess, sys

main = os.path.dirname(os.path.abspath(__file__))
framework, build = sys.argv[1], os.path.abspath(sys.argv[2])

ids = {}
kind = None
for line in open(os.path.join(main, "java/com/melvavel/R.java"), encoding="utf-8"):
	m = re.match(r"\s*public static final class (\w+)", line)
	if m:
		kind = m.group(1)
	m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
	if m:
		ids[(kind, m.group(1))] = m.group(2)

res = os.path.join(build, "res")
shutil.rmtree(res, ignore_errors=True)
shutil.copytree(os.path.join(main, "res"), res)

found = set()
declared = set()
VALUES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "array": "array",
	"string-array": "array", "integer-array": "array", "bool": "bool", "integer": "integer"}
for path in glob.glob(os.path.join(res, "*", "*")):
	folder = os.path.basename(os.path.dirname(path)).split("-")[0]
	text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
	if folder == "values":
		for tag, name in re.findall(r"<([\w-]+)\s+name=\"([\w.]+)\"", text):
			if tag in VALUES:
				found.add((VALUES[tag], name))
		for attrs in re.findall(r"<item\s+([^>]*)>", text):
			m = re.search(r"type=\"(\w+)\"", attrs), re.search(r"name=\"([\w.]+)\"", attrs)
			if m[0] and m[1]:
				declared.add((m[0].group(1), m[1].group(1)))
	else:
		found.add((folder, os.path.basename(path).split(".")[0]))
	found.update(("id", name) for name in re.findall(r"@\+id/(\w+)", text))

def rid(t, n):
	return ids.get((t, n.replace(".", "_")))

found.update(declared)
missing = sorted(f"{t}/{n}" for t, n in found if not rid(t, n))
if missing:
	sys.exit("package-res: not in R.java: " + ", ".join(missing))
# aapt wants each id that public.xml names declared in values
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
	out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
	for t, n in sorted(found):
		if t == "id" and (t, n) not in declared:
			out.write(f"\t<item type=\"id\" name=\"{n}\"/>\n")
	for t, n in sorted(found):
		out.write(f"\t<public type=\"{t}\" name=\"{n}\" id=\"{rid(t, n)}\"/>\n")
	out.write("</resources>\n")

apk = os.path.join(build, "resources.ap_")
manifest = os.path.join(main, "AndroidManifest.xml")
assets = os.path.join(main, "assets")
subprocess.run(["aapt", "package", "-f", "--no-crunch", "-M", manifest, "-S", res, "-A", assets,
	"-I", framework, "-F", apk], check=True)

# Robolectric finds the packaged resources through this file on the test class path
config = os.path.join(build, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
	out.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
		f"android_merged_assets={assets}\nandroid_custom_package=com.melvavel\n")
