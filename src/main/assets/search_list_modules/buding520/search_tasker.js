// 布丁520：搜索接口返回 JSON 数组（见 module_scriptor/search_tasker.js 的 jsonApiError 与 jsonApiItems）
function checkErrorResult() {
    return jsonApiError();
}

function parserResultItem() {
    return jsonApiItems();
}

function getPagesParam() {
    return '1';
}
