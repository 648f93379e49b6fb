#!/bin/sh
# Starts the Integrator with the configuration folder conf/ (integrator-config.xml, integrator-db.xml).
# Builds it first when target/classes is missing. The example's folders are made under data/.
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ]; then
  mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
mkdir -p data/in data/out data/errors
exec java -cp "target/classes:$(cat target/classpath.txt)" -Dintegrator.conf.dir=conf "$@" com.telnolia.integrator.Bootstrap
