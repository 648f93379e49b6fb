#!/bin/sh
# Starts the Integrator with the configuration folder conf/ (integrator-config.xml, integrator-db.xml).
# Builds it first when target/classes is missing. The example's folders are made under data/.
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ]; then
  mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
mkdir -p data/in data/out data/errors
# XML signatures on Java 17 (README "XML signature and validation")
XMLDSIG="--add-exports java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED --add-exports java.xml/com.sun.org.apache.xml.internal.utils=ALL-UNNAMED -Djava.security.properties=conf/xmldsig.security"
exec java $XMLDSIG -cp "target/classes:$(cat target/classpath.txt)" -Dintegrator.conf.dir=conf "$@" com.telnolia.integrator.Bootstrap
