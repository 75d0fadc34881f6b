/* A tour of the page that uses every SeleniumSession method. */
const web = new SeleniumSession("web");

bp.registerBThread("tour", function () {
    web.start(PAGE, "chrome", HEADLESS);

    web.clear("#user");
    web.runCode(function () {
        document.getElementById("user").value = data.name;
        pvg.rtv.user = data.name;
        pvg.log("typed " + data.name);
        pvg.success("name typed");
    }, {name: "Bob"});
    web.click("#greet", 2000);
    web.assertText("#out", "Hello @{user}");
    web.assertText("//h1", "TORROTRO", [TextAssertion.IGNORE_CASE, TextAssertion.CONTAINS]);

    web.doubleClick("#dbl");
    web.assertText("#dbl", "double");
    web.contextClick("#ctx");
    web.assertText("#ctx", "context");
    web.moveToElement("#hover");
    web.assertText("#hover", "hovered");
    web.pressShiftTab("#second");
    web.assertText("#focused", "first");
    web.uploadFile("#file", "upload.txt");
    web.assertText("#fileName", "upload.txt");
    web.assertNotEditable("#locked:not([readonly])");
    web.checkNonExistence("#gone", 1000);
    web.putPropertyInDom("#user", "value");
    web.runCode(function () {
        var value = document.getElementById("user").getAttribute("value");
        if (value === "Bob") {
            pvg.success("value attribute is " + value);
        } else {
            pvg.fail("value attribute is " + value);
        }
    });

    web.click("#ask");
    web.handleAlert("accept", 5000, "@{user}");
    web.assertText("#answer", "@{user}");
    web.click("#confirm");
    web.handleAlert("dismiss", 5000);
    web.assertText("#answer", "false");

    web.scroll("BOTTOM");
    web.scroll("TOP");
    web.scroll("TO_ELEMENT", "#bottom");
    web.scroll("BY_AMOUNT", null, 0, -200);
    web.scroll("FROM_ORIGIN", "viewport", 0, 100);
    web.scrollToBottom();
    web.runCode(function () {
        if (window.scrollY > 0) {
            pvg.success("scrolled to " + window.scrollY);
        } else {
            pvg.fail("not scrolled");
        }
    });

    web.click("#next");
    web.back();
    web.assertText("#title", "Torrotro Shop");
    web.forward();
    web.refresh();
    web.runCode("return {rtv_values: {}, log: [], status: location.href === 'about:blank' ? 'success' : 'fail', message: location.href};");

    const other = new SeleniumSession("other");
    other.start(PAGE, "chrome", HEADLESS);
    other.close();
    web.quit();
});
