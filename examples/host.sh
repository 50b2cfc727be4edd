#!/usr/bin/env bash
# Plays the host's part against a running plug-in: POSTs a request body to a plug-in endpoint and
# prints the answer; while the answer says the task is running, it posts again after a short wait,
# with the executionContext that the answer carried.
# Usage: examples/host.sh ENDPOINT BODY_FILE
#   e.g. examples/host.sh 'run-test?action=execute' examples/requests/run-test.json
set -eu
plugin=${PLUGIN_URL:-http://localhost:8080/api}
body=$(cat "$2")
while true; do
  answer=$(curl -s -X POST -H 'Content-Type: application/json' -d "$body" "$plugin/$1")
  echo "$answer"
  [[ $answer == *'"status":"RUNNING"'* ]] || break
  sleep "${WAIT_SECONDS:-1}"
  context=$(grep -o '"executionContext":{[^}]*}' <<<"$answer")
  body=$(sed "s|\"executionContext\":{[^}]*}|$context|" <<<"$body")
done
