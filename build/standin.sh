#!/bin/bash
# Build step: makes what points the app at the local stand-in server, without a code change:
# a hosts file that maps the hosts the code names to 127.0.0.1 (-Djdk.net.hosts.file), and a
# self-signed certificate for them, as the server's key store and the JVM's trust store.
set -euo pipefail
out=${1:-target}/standin
hosts="www.news.example sport.news.example women.news.example recipes.news.example
 img.media-portal.example www.newsportal.example login.news-publisher.example analytics.example
 www.publisher.example myaccount.publisher.example a.publisher.example img.publisher.example
 www.tabloid.example www.dailynews.example www.video-portal.example pubads.g.doubleclick.net
 firebaseremoteconfig.googleapis.com"
mkdir -p "$out"
line=$(echo "127.0.0.1 localhost" $hosts)
# The certificate names every host: it is made again when the list changes.
[ "$(cat "$out/hosts" 2>/dev/null)" = "$line" ] && [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
echo "$line" > "$out/hosts"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
san=dns:localhost,ip:127.0.0.1
for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "san=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -alias standin -file "$out/server.cer" -keystore "$out/trust.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
