#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources), from the project's root.

Maven puts no AAR on a class path and has no Android resource compiler, so this step:
1. unpacks every AAR that target/aars-main.txt and target/aars-test.txt list (written by the
   dependency plugin), jetifying the ones still built on the old support library;
2. copies their classes into target/classes (test-only AARs into target/test-classes);
3. compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_
   and writes the app's R (final ids) to target/generated-sources/r;
4. writes one R per library package from that library's R.txt, with the ids aapt gave;
5. makes the stand-in gym server's HTTPS key pair and the trust store the tests use.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
AARS = os.path.join(TARGET, 'aars')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
SYMBOLS = os.path.join(TARGET, 'r-symbols')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def aar_list(name):
    path = os.path.join(TARGET, name)
    with open(path) as f:
        text = f.read().strip()
    return [p for p in text.split(os.pathsep) if p]


def uses_support_library(aar):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return False
        data = z.read('classes.jar')
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        support = androidx = False
        for entry in jar.namelist():
            if not entry.endswith('.class'):
                continue
            body = jar.read(entry)
            support = support or b'android/support/' in body
            androidx = androidx or b'androidx/' in body
        return support and not androidx


def jetify(aars):
    out_dir = os.path.join(TARGET, 'jetified')
    os.makedirs(out_dir, exist_ok=True)
    pairs = []
    for aar in aars:
        out = os.path.join(out_dir, os.path.basename(aar))
        pairs += [aar, out]
    if pairs:
        subprocess.run(['java', '-cp', os.path.join(TARGET, 'jetifier', '*'), 'build/Jetify.java'] + pairs,
                       check=True)
    return {aar: os.path.join(out_dir, os.path.basename(aar)) for aar in aars}


def unpack(aar, into_classes):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(AARS, name)
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    jars = [os.path.join(folder, 'classes.jar')] + glob.glob(os.path.join(folder, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.startswith('META-INF/') or entry.endswith('/'):
                        continue
                    z.extract(entry, into_classes)
    patch_resources(folder)
    return folder


def patch_resources(folder):
    """aapt v1 reads neither <id name=.../> nor a format on a redeclared android: attribute."""
    for xml in glob.glob(os.path.join(folder, 'res', 'values*', '*.xml')):
        with open(xml, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
        if new != text:
            with open(xml, 'w', encoding='utf-8') as f:
                f.write(new)


def library_package(folder):
    with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def read_symbols(path):
    """Maps (type, name) to (java type, value) from an R.txt."""
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, wanted, produced):
    by_type = {}
    for (kind, name) in wanted:
        if (kind, name) in produced:
            by_type.setdefault(kind, []).append((name,) + produced[(kind, name)])
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(by_type):
        lines.append('    public static final class %s {' % kind)
        for name, java_type, value in sorted(by_type[kind]):
            if java_type == 'int[]':
                value = 'new int[] ' + value
            lines.append('        public static final %s %s = %s;' % (java_type, name, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(GEN, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def certificates():
    folder = os.path.join(TARGET, 'server')
    keystore = os.path.join(folder, 'keystore.p12')
    truststore = os.path.join(folder, 'truststore.p12')
    if os.path.exists(truststore):
        return
    os.makedirs(folder, exist_ok=True)
    cert = os.path.join(folder, 'server.crt')
    subprocess.run(['keytool', '-genkeypair', '-alias', 'server', '-keyalg', 'RSA', '-keysize', '2048',
                    '-validity', '3650', '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1',
                    '-storetype', 'PKCS12', '-keystore', keystore, '-storepass', 'rtpulse', '-keypass', 'rtpulse'],
                   check=True)
    subprocess.run(['keytool', '-exportcert', '-alias', 'server', '-keystore', keystore, '-storepass', 'rtpulse',
                    '-file', cert], check=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'server', '-file', cert, '-storetype', 'PKCS12',
                    '-keystore', truststore, '-storepass', 'rtpulse'], check=True)


def main():
    main_aars = aar_list('aars-main.txt')
    test_aars = [a for a in aar_list('aars-test.txt') if a not in main_aars]
    stamp = os.path.join(AARS, 'stamp.txt')
    listing = '\n'.join(main_aars + ['--'] + test_aars)
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    unpacked = os.path.exists(stamp) and open(stamp).read() == listing and os.path.isdir(classes)
    folders = [os.path.join(AARS, os.path.basename(a)[:-4]) for a in main_aars]
    if not unpacked:
        shutil.rmtree(AARS, ignore_errors=True)
        os.makedirs(classes, exist_ok=True)
        os.makedirs(test_classes, exist_ok=True)
        jetified = jetify([a for a in main_aars if uses_support_library(a)])
        for aar in main_aars:
            unpack(jetified.get(aar, aar), classes)
        for aar in test_aars:
            unpack(aar, test_classes)
        with open(stamp, 'w') as f:
            f.write(listing)

    res_folders = [f for f in folders if os.path.isdir(os.path.join(f, 'res'))]
    ids = set()
    for folder in folders:
        r_txt = os.path.join(folder, 'R.txt')
        if os.path.exists(r_txt):
            ids |= {name for (kind, name) in read_symbols(r_txt) if kind == 'id'}
    ids_folder = os.path.join(TARGET, 'res-ids')
    os.makedirs(os.path.join(ids_folder, 'values'), exist_ok=True)
    with open(os.path.join(ids_folder, 'values', 'ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write('</resources>\n')

    shutil.rmtree(GEN, ignore_errors=True)
    shutil.rmtree(SYMBOLS, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(SYMBOLS)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-S', 'src/main/res']
    for folder in res_folders:
        command += ['-S', os.path.join(folder, 'res')]
    command += ['-S', os.path.join(ids_folder), '-I', FRAMEWORK, '-J', GEN, '--output-text-symbols', SYMBOLS,
                '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)

    produced = read_symbols(os.path.join(SYMBOLS, 'R.txt'))
    packages = {}
    for folder in folders:
        r_txt = os.path.join(folder, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.setdefault(library_package(folder), set()).update(read_symbols(r_txt))
    for package, wanted in packages.items():
        if package != 'gr.zallatro.rtpulse':
            write_library_r(package, wanted, produced)
    certificates()


if __name__ == '__main__':
    sys.exit(main())
