/* Ensemble: the goals that a suite should cover, and the rank of a suite. */
function goals() {
    return [
        [Checkout],
        [Logout],
        [bp.Event("AddItem", {item: "book"}), Checkout],
        [bp.Event("AddItem", {item: "pen"}), Logout]
    ];
}

/* suite: an array of traces, each an array of events. The rank counts the distinct events and
   pairs of consecutive events. */
function rankingFunction(suite) {
    var seen = {};
    var count = 0;
    suite.forEach(function (trace) {
        var previous = "";
        trace.forEach(function (event) {
            var current = event.toString();
            [current, previous + ">" + current].forEach(function (key) {
                if (!seen[key]) {
                    seen[key] = true;
                    count++;
                }
            });
            previous = current;
        });
    });
    return count;
}
