#!/usr/bin/env python3
"""Merges the AARs' manifests into the app's, as Android's manifest merger does for a build: each
library's permissions and application components (services, receivers, providers, activities) are
added, with ${applicationId} replaced by the app's package. Robolectric reads the result.
Usage: merge_manifest.py <app manifest> <output> <aar manifest>..."""
import re
import sys

app, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = open(app, encoding='utf-8').read()
package = re.search(r'package="([^"]+)"', text).group(1)
permissions, components = [], []
for lib in libs:
    lib_text = open(lib, encoding='utf-8').read()
    permissions += [p for p in re.findall(r'<uses-permission\b[^>]*/>', lib_text) if p not in text and p not in permissions]
    body = re.search(r'<application\b[^>]*?(?:/>|>(.*?)</application>)', lib_text, re.S)
    if body and body.group(1):
        components.append(re.sub(r'<!--.*?-->', '', body.group(1), flags=re.S).strip())
merged = '\n'.join(components).replace('${applicationId}', package)
text = text.replace('</application>', merged + '\n    </application>', 1)
text = re.sub(r'(<application\b)', '\n'.join(permissions) + r'\n    \1', text, count=1)
open(out, 'w', encoding='utf-8').write(text)
