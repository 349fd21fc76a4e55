// 动漫岛：结果为 <div class="cn_box2">，页码为 “当前:1/2页”
function checkErrorResult() {
    if (data.indexOf('<b>找到 0 条符合搜索条件&quot;') >= 0) return '未找到相关条目';
    if (data.indexOf('<h4 class="infotitle1">请不要频繁操作，时间间隔为5秒</h4>') >= 0) return '搜索间隔过短，请等一会再搜索';
    if (data.indexOf('<h1>404</h1>') >= 0) return '查找时出现错误';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    return between(between(data, '当前:', '页&nbsp;'), '/', null);
}

function items() {
    var items = [], parts = between(data, '" class="pagebtn" /> </div>', '<div class="list2"></div><div class="page">').split('<div class="cn_box2">');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], name = textOf(between(p, '<span class="font_16">', '</span>'));
        items.push(resultItem(name, pathConvert(between(p, '<img class="list_pic" src="', '"')), pathConvert(between(p, '<a href="', '"')),
            textOf(between(p, '<div class="list_20">', '</div>')).replace(name, '').replace(/^ /, '')));
    }
    return items;
}
