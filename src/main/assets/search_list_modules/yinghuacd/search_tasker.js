// 樱花 CD：结果在 <div class="fire l"> 与 <div class="pages"> 之间，以 <li> 分隔
function checkErrorResult() {
    if (data.indexOf('搜索结果, 共0个</h1>') >= 0) return '没有找到任何记录';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    var numbers = between(data, '<div class="pages">', '<div class="sido r">').replace(/<[^>]*>/g, ' ').match(/\d+/g) || ['1'];
    return String(Math.max.apply(null, numbers));
}

function items() {
    var items = [], parts = between(data, '<div class="fire l">', '<div class="pages">').split('<li>');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], spans = p.split('<span>');
        items.push(resultItem(textOf(between(p, '<h2>', '</h2>')), pathConvert(between(p, '<img referrerpolicy="no-referrer" src="', '"')),
            pathConvert(between(p, '<a href="', '"')),
            textOf(between(spans[1] || '', '', '</span>')) + '{bgd_br}' + textOf(between(spans[2] || '', '', '</span>')) + '{bgd_br}' + textOf(between(p, '<p>', '</p>'))));
    }
    return items;
}
