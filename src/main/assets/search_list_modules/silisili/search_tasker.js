// 嘶哩嘶哩：结果为 <article class="post-list">，页码在 <ul class="list-page"> 中
function checkErrorResult() {
    if (data.indexOf('<div class="text">请不要频繁操作，搜索时间间隔为3秒</div>') >= 0) return '搜索提交过于频繁，请三秒后再尝试提交。';
    if (data.indexOf('<article class="post-list">') < 0) return '没有找到搜索结果';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    var pager = between(data, '<ul class="list-page">', '</ul>');
    return String(Math.max(1, pager.split('<li class="hidden-xs').length - 1));
}

function items() {
    var items = [], parts = data.split('<article class="post-list">');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i];
        items.push(resultItem(textOf(between(p, '<div class="entry-title">', '</div>')), pathConvert(between(p, '<img srcset="', '"')),
            pathConvert(between(p, '<div class="entry-title"><a href="', '"')),
            textOf(between(p, '<div class="entry-meta">', '</div>')) + '{bgd_br}' + textOf(between(p, '<div class="entry-summary">', '</div>'))));
    }
    return items;
}
