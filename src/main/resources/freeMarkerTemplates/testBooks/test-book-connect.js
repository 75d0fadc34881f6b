/* Connects the model to the test book: each selected event, until TEST_BOOK_END_EVENT, is handed
   to the project's book generator, which adds steps and tags to TEST_SCENARIO, e.g.
   TEST_SCENARIO.addElement(new StepElement("Log in", "Log in as admin")). */
var StepElement = Packages.torrotro.testbooks.StepElement;

bp.registerBThread("test-book-connect", function () {
    while (true) {
        var event = bp.sync({waitFor: bp.all});
        if (event.equals(TEST_BOOK_END_EVENT)) {
            break;
        }
        __pvg_testBookFunction(event, TEST_SCENARIO);
    }
});
