// 樱花动漫：myui 模板的结果列表，页码为 <a class="btn btn-warm">当前/总数</a>
function checkErrorResult() {
    if (data.indexOf('<title>系统安全验证</title>') >= 0) return '需要进行验证，请稍后重新执行搜索。';
    if (data.indexOf(MYUI_NO_RESULT) >= 0) return '没有找到任何记录';
    if (data.indexOf('<h4>请不要频繁操作，搜索时间间隔为') >= 0) return '频繁操作，请等待5秒后重新进行搜素';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    if (data.indexOf('">首页</a></li>') < 0) return '1';
    return between(between(data, '<li class="visible-xs"><a class="btn btn-warm">', '</a></li>'), '/', null);
}

function items() {
    return myuiItems(between(data, MYUI_LIST, '<!-- 翻页 -->'));
}
