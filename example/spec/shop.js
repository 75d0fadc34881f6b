/* A small shop: a user logs in, puts up to three items in the cart, then checks out or logs out.
   The cart must not hold three pens: the model asserts it, so some runs end in a violation. */
const AnyAddItem = bp.EventSet("AddItem", function (e) { return e.name === "AddItem"; });
const Checkout = bp.Event("Checkout");
const Logout = bp.Event("Logout");

bp.registerBThread("user", function () {
    var login = bp.sync({request: bp.Event("Login", {user: "alice"})});
    setRuntimeValue("user", login.data.user);
    while (true) {
        var e = bp.sync({request: [bp.Event("AddItem", {item: "book"}), bp.Event("AddItem", {item: "pen"}),
            Checkout, Logout]});
        if (e.equals(Checkout) || e.equals(Logout)) {
            break;
        }
    }
});

bp.registerBThread("no checkout of an empty cart", function () {
    bp.sync({waitFor: AnyAddItem, block: Checkout});
});

bp.registerBThread("at most three items", function () {
    for (var i = 0; i < 3; i++) {
        bp.sync({waitFor: AnyAddItem});
    }
    bp.sync({block: AnyAddItem, waitFor: [Checkout, Logout]});
});

bp.registerBThread("not three pens", function () {
    for (var i = 0; i < 3; i++) {
        bp.sync({waitFor: bp.Event("AddItem", {item: "pen"})});
    }
    bp.ASSERT(false, "Three pens in the cart");
});
