#!/bin/sh
# The start: builds the app, then runs ABOtaActivity in Robolectric with MyRemote (stubs/test/java/myremote)
# and reads typed actions from standard input, e.g.  printf 'allow\ntap 0\nwait 15\n' | sh start.sh
cd "$(dirname "$0")" && mvn -q -B -DskipTests test-compile </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/lib \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" myremote.Start
