#!/usr/bin/env python3
"""Packages res/ with Debian's aapt so that each resource keeps the number that R.java gives it.

Copies res/ to OUT/res, adds values/public.xml (one <public> for each resource that res/ defines
and R.java names) and values/ids_public.xml (each R.java id that a layout defines with @+id), then
runs aapt into OUT/resources.ap_, with assets/. Usage: aapt.py PROJECT_DIR OUT_DIR
"""
import os, re, shutil, subprocess, sys

root, out = sys.argv[1], sys.argv[2]
r_java = open(os.path.join(root, "src/main/java/cn/meltavo/mveker/R.java"), encoding="utf-8").read()
numbers = {}
for kind, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+)=(0x[0-9a-f]+);", body):
        numbers[(kind, name)] = value

res = os.path.join(out, "res")
shutil.rmtree(res, ignore_errors=True)
shutil.copytree(os.path.join(root, "res"), res)

defined, ids, shown = set(), set(), {}
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for file in sorted(os.listdir(os.path.join(res, folder))):
        text = open(os.path.join(res, folder, file), encoding="utf-8", errors="replace").read() if file.endswith(".xml") else ""
        if kind == "values":
            for tag, name in re.findall(r"<(string|color|dimen|style|array|string-array|integer-array|attr|declare-styleable|drawable)\s+name=\"([^\"]+)\"", text):
                tag = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                if tag != "declare-styleable":
                    defined.add((tag, name.replace(".", "_")))
                    shown[(tag, name.replace(".", "_"))] = name
            for tag, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"", text):
                defined.add((tag, name))
        else:
            defined.add((kind, os.path.splitext(file.replace(".9.png", ".png"))[0]))
        ids.update(re.findall(r"@\+id/(\w+)", text))

ids = {i for i in ids if ("id", i) in numbers and ("id", i) not in defined}
with open(os.path.join(res, "values", "ids_public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "".join(f'    <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
defined |= {("id", i) for i in ids}
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for kind, name in sorted(defined):
        if (kind, name) in numbers:
            f.write(f'    <public type="{kind}" name="{shown.get((kind, name), name)}" id="{numbers[(kind, name)]}"/>\n')
    f.write("</resources>\n")

subprocess.run(["aapt", "package", "-f", "-M", os.path.join(root, "AndroidManifest.xml"), "-S", res,
                "-A", os.path.join(root, "assets"), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", os.path.join(out, "resources.ap_")], check=True)
