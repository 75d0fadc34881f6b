/* Selenium sessions for the model: each method requests the Java event that acts on the browser.
   Selectors are a string or an array of strings (XPath when starting with "/" or "(", CSS else). */
var SeleniumEvents = Packages.torrotro.libraries.selenium.events;

function __seleniumSelectors(selectors) {
    var list = new java.util.ArrayList();
    [].concat(selectors).forEach(function (s) { list.add(new java.lang.String(s)); });
    return list;
}

function __seleniumInteger(value) {
    return (value === undefined || value === null) ? null : new java.lang.Integer(value);
}

function __seleniumArray(javaClass, values) {
    var array = java.lang.reflect.Array.newInstance(javaClass, values.length);
    for (var i = 0; i < values.length; i++) {
        array[i] = values[i];
    }
    return array;
}

function SeleniumSession(name) {
    this.name = name;
}

SeleniumSession.prototype.request = function (event) {
    return bp.sync({request: event});
};

/* capabilities: WebDriver capabilities, e.g. {"goog:chromeOptions": {args: ["--headless"]}} */
SeleniumSession.prototype.start = function (url, browser, capabilities) {
    return this.request(new SeleniumEvents.StartSession(this.name, url, browser || null,
        capabilities ? JSON.stringify(capabilities) : null));
};

/* timeout (optional): milliseconds to wait for the element to be clickable */
SeleniumSession.prototype.click = function (selectors, timeout) {
    return this.request(new SeleniumEvents.Click(this.name, __seleniumSelectors(selectors), __seleniumInteger(timeout)));
};

SeleniumSession.prototype.doubleClick = function (selectors, timeout) {
    return this.request(new SeleniumEvents.DoubleClick(this.name, __seleniumSelectors(selectors), __seleniumInteger(timeout)));
};

SeleniumSession.prototype.contextClick = function (selectors) {
    return this.request(new SeleniumEvents.ContextClick(this.name, __seleniumSelectors(selectors)));
};

SeleniumSession.prototype.clear = function (selectors) {
    return this.request(new SeleniumEvents.Clear(this.name, __seleniumSelectors(selectors)));
};

SeleniumSession.prototype.moveToElement = function (selectors) {
    return this.request(new SeleniumEvents.MoveToElement(this.name, __seleniumSelectors(selectors)));
};

SeleniumSession.prototype.pressShiftTab = function (selectors) {
    return this.request(new SeleniumEvents.PressShiftTabKey(this.name, __seleniumSelectors(selectors)));
};

/* files: paths, relative to the project or absolute */
SeleniumSession.prototype.uploadFile = function (selectors, files) {
    return this.request(new SeleniumEvents.FileUpload(this.name, __seleniumSelectors(selectors),
        __seleniumArray(java.lang.String, [].concat(files).map(String))));
};

/* modifiers (optional): an array of TextAssertion values, e.g. [TextAssertion.IGNORE_CASE];
   expected may refer to runtime values as @{name} */
SeleniumSession.prototype.assertText = function (selectors, expected, modifiers) {
    return this.request(new SeleniumEvents.AssertText(this.name, __seleniumSelectors(selectors), expected,
        __seleniumArray(Packages.torrotro.assertions.TextAssertion.Modifier, modifiers ? [].concat(modifiers) : [])));
};

SeleniumSession.prototype.assertNotEditable = function (selectors) {
    return this.request(new SeleniumEvents.AssertNotEditable(this.name, __seleniumSelectors(selectors)));
};

/* timeout (optional): milliseconds to wait for the elements to disappear */
SeleniumSession.prototype.checkNonExistence = function (selectors, timeout) {
    return this.request(new SeleniumEvents.CheckNonExistance(this.name, __seleniumSelectors(selectors), __seleniumInteger(timeout)));
};

SeleniumSession.prototype.putPropertyInDom = function (selectors, property) {
    return this.request(new SeleniumEvents.PutPropertyInDom(this.name, __seleniumSelectors(selectors), property));
};

/* code: a function without parameters, run in the page with the variables data (the data given
   here) and pvg: pvg.rtv.name = value sets a runtime value, pvg.log(text) logs, and
   pvg.success(message), pvg.fail(message) or pvg.error(message) set the result.
   A string of code runs as it is and must return {rtv_values, log, status, message}. */
SeleniumSession.prototype.runCode = function (code, data) {
    var dataText = JSON.stringify(data === undefined ? {} : data);
    return this.request(typeof code === "function"
        ? new SeleniumEvents.RunCode(this.name, code, dataText)
        : new SeleniumEvents.RunCode(this.name, String(code), dataText));
};

/* action: "accept" or "dismiss"; timeout: milliseconds to wait for the alert; promptText
   (optional): typed before accepting, may refer to runtime values as @{name} */
SeleniumSession.prototype.handleAlert = function (action, timeout, promptText) {
    return this.request(new SeleniumEvents.HandleAlert(this.name,
        SeleniumEvents.HandleAlert.AlertAction.valueOf(String(action).toUpperCase()), timeout || 0,
        promptText === undefined ? null : promptText));
};

/* type: "TOP", "BOTTOM", "TO_ELEMENT", "BY_AMOUNT" or "FROM_ORIGIN"; selectors may be
   "viewport" for FROM_ORIGIN */
SeleniumSession.prototype.scroll = function (type, selectors, deltaX, deltaY, offsetX, offsetY) {
    return this.request(new SeleniumEvents.Scroll(this.name, SeleniumEvents.Scroll.Type.valueOf(String(type).toUpperCase()),
        selectors === undefined || selectors === null ? null : __seleniumSelectors(selectors),
        deltaX || 0, deltaY || 0, offsetX || 0, offsetY || 0));
};

SeleniumSession.prototype.scrollToBottom = function (selectors) {
    return this.request(new SeleniumEvents.ScrollToBottom(this.name, __seleniumSelectors(selectors || [])));
};

SeleniumSession.prototype.back = function () {
    return this.request(new SeleniumEvents.Back(this.name));
};

SeleniumSession.prototype.forward = function () {
    return this.request(new SeleniumEvents.Forward(this.name));
};

SeleniumSession.prototype.refresh = function () {
    return this.request(new SeleniumEvents.Refresh(this.name));
};

SeleniumSession.prototype.close = function () {
    return this.request(new SeleniumEvents.CloseSession(this.name));
};

SeleniumSession.prototype.quit = function () {
    return this.request(new SeleniumEvents.QuitSession(this.name));
};
