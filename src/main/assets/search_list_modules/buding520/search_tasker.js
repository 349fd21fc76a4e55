// 布丁520：搜索接口返回 JSON 数组，没有结果时为 "    []"
function checkErrorResult() {
    if (data == '    []') return '没有找到相关条目';
    try {
        JSON.parse(data);
    } catch (e) {
        return '解析列表失败';
    }
    return 'SUCCESS';
}

function parserResultItem() {
    var items = [], list = JSON.parse(data);
    for (var i = 0; i < list.length; i++) {
        var v = list[i];
        items.push(resultItem(v.title, pathConvert(v.thumb), pathConvert(v.url), '地区：' + v.area + '  年代：' + v.time + '{bgd_br}演员/声优：' + v.star));
    }
    return joinItems(items);
}

function getPagesParam() {
    return '1';
}
