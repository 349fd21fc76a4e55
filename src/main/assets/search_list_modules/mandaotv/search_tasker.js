// 漫岛TV：结果为 <li class="mb">，总页数为页码中 “..” 之后的数字
function checkErrorResult() {
    if (data == '') return '请求数据为空，该搜索源不建议使用魔法上网。';
    if (data.indexOf('document.write("搜索限制为3秒一次");') >= 0) return '搜索间隔过短，请重新提交搜索请求';
    if (data.indexOf('对不起，没有找到任何记录,') >= 0) return '没有找到搜索结果';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    var pager = between(data, '<div class="page mb clearfix">', '<div class="footer clearfix">');
    if (pager.indexOf('<a href="') < 0) return '1';
    var last = pager.split('..');
    return between(last[last.length - 1], '', '<');
}

function items() {
    var items = [], parts = between(data, '<div class="index-tj mb clearfix">', '<div class="page mb clearfix">').split('<li class="mb');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i];
        items.push(resultItem(textOf(between(p, '<p class="name">', '</p>')), pathConvert(between(p, 'data-original="', '"')),
            pathConvert(between(p, '<a class="li-hv" href="', '"')), textOf(between(p, '<p class="bz">', '</p>'))));
    }
    return items;
}
