#!/usr/bin/env bash
# Starts Felix with SCR, Configuration Admin, FileInstall (reading conf/), Gogo and the two bundles.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
felix=target/felix
if [ ! -e $felix/org.apache.felix.main-7.0.5.jar ]; then
  for a in org.apache.felix:org.apache.felix.scr:2.2.10 org.osgi:org.osgi.service.component:1.5.1 \
      org.osgi:org.osgi.util.promise:1.3.0 org.osgi:org.osgi.util.function:1.2.0 \
      org.apache.felix:org.apache.felix.configadmin:1.9.26 org.apache.felix:org.apache.felix.fileinstall:3.7.4 \
      org.apache.felix:org.apache.felix.gogo.runtime:1.1.6 org.apache.felix:org.apache.felix.gogo.shell:1.1.4 \
      com.sun.mail:javax.mail:1.6.2 com.sun.activation:javax.activation:1.2.0 org.apache.felix:org.apache.felix.main:7.0.5; do
    mvn -B -q -N dependency:copy -Dartifact=$a -DoutputDirectory=$felix/bundle
  done
  mv $felix/bundle/org.apache.felix.main-7.0.5.jar $felix/
fi
cp 00*/target/*.jar $felix/bundle/
cd $felix
exec java -Dfelix.auto.deploy.action=install,start -Dfelix.fileinstall.dir="$OLDPWD/conf" \
  -Dorg.osgi.framework.storage.clean=onFirstInit -jar org.apache.felix.main-7.0.5.jar
