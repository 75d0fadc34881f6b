/* Page-side wrapper of RunCode: runs the user's function body with the data and returns
   {rtv_values, log, status, message}. */
var __pvg_result = {rtv_values: {}, log: [], status: null, message: null};
var __pvg = {
    rtv: __pvg_result.rtv_values,
    log: function (text) { __pvg_result.log.push(String(text)); },
    success: function (message) { __pvg_result.status = "success"; __pvg_result.message = message; },
    fail: function (message) { __pvg_result.status = "fail"; __pvg_result.message = message; },
    error: function (message) { __pvg_result.status = "error"; __pvg_result.message = message; }
};
try {
    (function (data, pvg) {
__PVG__FUNCTION_BODY_FROM_USER__
    })(__PVG__DATA_OBJECT__, __pvg);
} catch (e) {
    __pvg_result.status = "error";
    __pvg_result.message = String(e);
}
return __pvg_result;
