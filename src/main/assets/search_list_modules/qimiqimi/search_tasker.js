// 奇米奇米：结果在 <!--搜索结果--> 与 <!--猜你喜欢--> 之间，页码为 “,当前1/2页”
function checkErrorResult() {
    if (data.indexOf('页面自动 <a id="href" href="java{bgd_script}:history.back(-1);">跳转</a> 等待时间：') >= 0) return '操作过于频繁，请三秒钟后再次尝试搜索';
    if (data.indexOf('<h1>没有找到匹配数据</h1>') >= 0) return '没有找到匹配数据';
    return checkItems(items());
}

function parserResultItem() {
    return joinItems(items());
}

function getPagesParam() {
    return between(between(data, ',当前', '页'), '/', null);
}

function items() {
    var items = [], parts = between(data, '<!--搜索结果-->', '<!--猜你喜欢-->').split('<li><a class="play-img"');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], lines = [], dls = p.split('<dl');
        for (var j = 1; j < dls.length; j++) {
            if (dls[j].indexOf('">详细剧情</a>') < 0) lines.push(textOf('<dl' + dls[j]).replace(/ /g, ''));
        }
        items.push(resultItem(textOf(between(p, '<h2>', '</h2>')), pathConvert(between(p, '<img src="', '"')),
            pathConvert(between(p, ' href="', '"')), lines.join('{bgd_br}')));
    }
    return items;
}
