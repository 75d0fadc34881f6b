/* Runtime values: setRuntimeValue(name, value) requests the event that sets one during run;
   a later event refers to it as @{name}. */
function setRuntimeValue(name, value) {
    bp.sync({request: bp.Event("SetRuntimeValue", {name: name, value: value})});
}
