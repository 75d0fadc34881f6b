/* Test book: the generator gets each event of a test and adds its steps and tags to the scenario.
   A tag "name:value" goes to the header table "name". */
function testBook(event, scenario) {
    if (event.name === "Login") {
        scenario.addTag("User:" + event.data.user);
        scenario.addElement(new StepElement("Log in", "Log in as " + event.data.user));
    } else if (event.name === "AddItem") {
        scenario.addElement(new StepElement("Add item", "Put a " + event.data.item + " in the cart"));
    } else if (event.name === "Checkout") {
        scenario.addTag("Ends with:checkout");
        scenario.addElement(new StepElement("Check out", "Pay for the cart"));
    } else if (event.name === "Logout") {
        scenario.addTag("Ends with:logout");
        scenario.addElement(new StepElement("Log out", "Log out without paying"));
    }
}
