// AGE 动漫：结果为 <div class="cell blockdiff...">，每页 24 条，总数在 result_count 中
function checkErrorResult() {
    if (data == 'ipchk:操作太频繁 请稍后再试') return '操作太频繁 请稍后再试';
    if (data.indexOf('<span id="result_count">0纪录</span>') >= 0) return '没有找到相关结果';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    return String(Math.max(1, Math.ceil(parseInt(between(data, '<span id="result_count">', '纪录</span>')) / 24)));
}

function items() {
    var items = [], tree = data.substring(data.indexOf('<div class="blockcontent1">'), data.lastIndexOf('<div class="blockcontent">'));
    var parts = tree.split('<div class="cell blockdiff');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], lines = [], kvs = between(p, '<div class="cell_imform_kvs">', '<div class="cell_imform_desc">').split('<div class="cell_imform_kv">');
        for (var j = 1; j < kvs.length; j++) {
            lines.push(textOf(between(kvs[j], '<span class="cell_imform_tag">', '</span>')) + textOf(between(kvs[j], '<span class="cell_imform_value">', '</span>')));
        }
        lines.push(textOf(between(p, '<div class="cell_imform_desc">', '</div>')));
        items.push(resultItem(textOf(between(p, 'class="cell_imform_name">', '</a>')), pathConvert(between(p, '" src="', '"')),
            pathConvert(between(p, '<a href="', '"')), lines.join('{bgd_br}')));
    }
    return items;
}
