/* The modifiers of text assertions, e.g. TextAssertion.IGNORE_CASE. */
var TextAssertion = {};
(function () {
    var modifiers = Packages.torrotro.assertions.TextAssertion.Modifier.values();
    for (var i = 0; i < modifiers.length; i++) {
        TextAssertion[modifiers[i].name()] = modifiers[i];
    }
})();
