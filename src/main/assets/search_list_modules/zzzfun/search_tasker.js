// zzzfun：myui 模板的结果列表
function checkErrorResult() {
    if (data.indexOf(MYUI_NO_RESULT) >= 0) return '未查询到搜索结果';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    return myuiPages();
}

function items() {
    return myuiItems(between(data, MYUI_LIST, '<div class="col-pd text-center">'));
}
