// Gimy 剧迷：myui 模板的结果列表
function checkErrorResult() {
    if (data.indexOf(MYUI_NO_RESULT) >= 0) return '未查询到搜索结果';
    if (data.indexOf('<h3>你似乎來到了沒有視頻存在的荒原<b id="wait">') >= 0) return '搜索出现错误，可能是提交速度过快，可尝试等一会再试。';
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
