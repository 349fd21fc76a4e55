// OCOC：结果为 <li class="search list">，总数在 $('.total').html('N') 中，每页 8 条
function checkErrorResult() {
    if (total() == 0) return '没有找到任何记录';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    return String(Math.max(1, Math.ceil(total() / 8)));
}

function total() {
    return parseInt(between(data, "$('.total').html('", "');"));
}

function items() {
    var items = [], parts = data.split('<li class="search list">');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], info = [], tags = ['更新时间', '观看', '年代'];
        for (var j = 0; j < tags.length; j++) info.push(textOf(between(p, '<span title="' + tags[j] + '">', '</span>')));
        items.push(resultItem(textOf(between(p, '<div class="title">', '</div>')), pathConvert(between(p, 'data-echo="', '"')),
            pathConvert(between(p, '<a href="', '"')),
            info.join(' ') + '{bgd_br}' + textOf(between(p, '<div class="type hide">', '</div>')) + '{bgd_br}' + textOf(between(p, '<span title="演员">', '</span>'))));
    }
    return items;
}
